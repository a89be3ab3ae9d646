/*
 * Sends one AdReportData to the analytics tracker on a shared background thread. send schedules a
 * task that first fills the common device and app fields into the report, then picks a
 * ReportAction subclass by event name. That subclass's constructor copies the relevant fields into
 * named parameters. The task stops without sending when the event is unknown, the config key is
 * empty, Analytics returns no instance, or Commons reports personalized ads disabled in the EU
 * region. The action subclasses differ only in which parameters they add, and the ReportAction
 * helpers drop empty strings and null longs.
 */
package com.xiaomi.miglobaladsdk.report;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.miui.zeus.logger.MLog;
import com.miui.zeus.utils.PackageUtils;
import com.xiaomi.analytics.AdAction;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.LogEvent;
import com.xiaomi.miglobaladsdk.MiAdManager;
import com.xiaomi.miglobaladsdk.config.ConfigManager;
import com.xiaomi.utils.Commons;
import com.xiaomi.utils.device.gaid.AdvertisingIdHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

class AdReportTask {
  private Context context;
  private AdReportData reportData;
  /**
   * analytics, action and configKey are written only inside the background task in send; the
   * constructor sets just context and reportData.
   */
  private Analytics analytics;
  private ReportAction action;
  private String configKey;

  /**
   * One cached pool for all tasks reuses idle threads and creates new ones on demand, so reports
   * from many callers may run concurrently and finish in any order.
   */
  private final static ExecutorService executor = Executors.newCachedThreadPool();

  AdReportTask(Context context, AdReportData reportData) {
    this.context = context;
    this.reportData = reportData;
  }

  /**
   * Writes the common fields straight into the passed report, changing it in place and replacing
   * the installer, isPreInstall and packageName values the Builder copied in.
   */
  private void fillCommonParams(Context context, AdReportData reportData) {
    reportData.appId = MiAdManager.getAppId();
    reportData.channelId = Commons.getChannel();
    reportData.gaid = AdvertisingIdHelper.getInstance().getGaid();
    reportData.sdkVersion = String.valueOf(110903);
    reportData.buildSdkVersion = String.valueOf(Build.VERSION.SDK_INT);
    reportData.clientVersion = String.valueOf(Commons.getAppVersionCode(context));
    reportData.packageName = Commons.getAppPackageName(context);
    reportData.miuiVersion = Commons.getMiuiVersion();
    reportData.buildType = Commons.getBuildType();
    reportData.model = Commons.getModel();
    reportData.region = Commons.getRegion();
    reportData.operator = combineMccMnc(Commons.getMCC(context), Commons.getMNC(context));
    // Joins language and country with an underscore, for example "en" and "US" give "en_US".
    reportData.language = String.format("%s_%s", Commons.getLanguage(context), Commons.getCountry(context));
    // Epoch milliseconds taken when the worker thread runs, not when report was called.
    reportData.adTime = String.valueOf(System.currentTimeMillis());
    reportData.doNotTrack = String.valueOf(AdvertisingIdHelper.getInstance().getDoNotTrack());
    // Starts empty so a null context leaves no installer name; an empty or null result is then
    // replaced with "unknown", so this field is never empty when sent.
    reportData.installer = "";
    if (context != null) {
      reportData.installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }
    if (TextUtils.isEmpty(reportData.installer)) {
      reportData.installer = "unknown";
    }
    // Reset to 0, and set to 1 only when the context is non-null and PackageUtils reports its own
    // package as preinstalled.
    reportData.isPreInstall = 0;
    if (context != null && PackageUtils.isPreInstalled(context.getPackageName())) {
      reportData.isPreInstall = 1;
    }
  }

  /**
   * For example "123" and "45" give "123_45", while "123" and "" give null, which addStringParam
   * then leaves out as the opr parameter.
   */
  private String combineMccMnc(String mcc, String mnc) {
    if (TextUtils.isEmpty(mcc) || TextUtils.isEmpty(mnc)) {
      return null;
    } else {
      return mcc + "_" + mnc;
    }
  }

  /**
   * Returns immediately and all work runs on the executor, so changes made to reportData after
   * this call race with the worker that fills and reads it.
   */
  void send() {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // Common fields must be filled before createAction, because the action constructors copy
        // them into parameters when they are built.
        fillCommonParams(context, reportData);
        analytics = Analytics.getInstance(context);
        action = createAction(reportData);
        configKey = MiAdManager.getConfigKey();

        // Any of these missing ends the run without a report; an event name that createAction does
        // not recognize arrives here as a null action.
        if (TextUtils.isEmpty(configKey) || analytics == null || action == null) {
          return;
        }
        // Logs the report's JSON from AdReportData.toString before the EU check, so the log line
        // appears even when the report is then dropped.
        MLog.i("AdReportTask", action.data.toString());

        // 本地未开启个性化广告时不上报
        if (!Commons.isAdEnableInEURegion(context)) {
          MLog.i("MIADSDK", "In eu region and disabled personalized ad");
          return;
        }

        // Tracks under the SDK package name with GUID as the id type, using the tracker for the
        // app's config key.
        analytics.getTracker(configKey).track("com.xiaomi.miglobaladsdk",
            action, LogEvent.IdType.TYPE_GUID);
      }
    });
  }

  /**
   * Names are compared case-sensitively with equals; a null report, an empty event or any name
   * other than PAGE_VIEW, DSP_LOAD, VIEW, CLICK, REWARDED_CALL, CLOSE, VIDEO_FINISH, DISLIKE or
   * UPDATE_CONFIG gives null.
   */
  private ReportAction createAction(AdReportData reportData) {
    if (reportData == null) {
      return null;
    }
    String event = reportData.event;
    if (TextUtils.isEmpty(event)) {
      return null;
    }
    ReportAction action = null;
    if (event.equals("PAGE_VIEW")) {
      action = new PageViewAction(reportData);
    } else if (event.equals("DSP_LOAD")) {
      action = new DspLoadAction(reportData);
    } else if (event.equals("VIEW") || event.equals("CLICK")
        || event.equals("REWARDED_CALL")) {
      // VIEW, CLICK and REWARDED_CALL share one parameter set and differ only in the event name
      // passed to AdAction.
      action = new ViewAction(reportData);
    } else if (event.equals("CLOSE") || event.equals("VIDEO_FINISH")) { // 关闭
      // VIDEO_FINISH reuses the close parameters, including elapsed.
      action = new CloseAction(reportData);
    } else if (event.equals("DISLIKE")) {
      action = new DislikeAction(reportData);
    }else if(event.equals("UPDATE_CONFIG")){
      action = new UpdateConfigAction(reportData);
    }
    return action;
  }

  /**
   * Carries no ad source, placement or error fields; in each action constructor here, data and
   * reportData refer to the same object, set by the ReportAction constructor.
   */
  public class PageViewAction extends ReportAction{
    PageViewAction(AdReportData reportData) {
      super(reportData);
      addStringParam("tid", data.triggerId);
      addStringParam("tagId", data.positionId);
      addStringParam("context", buildExtra(reportData));
      addStringParam("apv", data.clientVersion);
      addStringParam("ch", data.channelId);
      addStringParam("opr", data.operator);
      addStringParam("asv", reportData.sdkVersion);
      addStringParam("gaid", reportData.gaid);
      addStringParam("ile", reportData.installer);
      addIntParam("isPre",reportData.isPreInstall);
    }
  }

  /**
   * The only action without trigger and position ids; it adds the media package name and sends
   * isSuccess under the updateConfig key.
   */
  public class UpdateConfigAction extends ReportAction{
    UpdateConfigAction(AdReportData reportData) {
      super(reportData);
      addStringParam("context", buildExtra(reportData));
      addStringParam("apv", data.clientVersion);
      addStringParam("ch", data.channelId);
      addStringParam("opr", data.operator);
      addStringParam("mediaPackageName", data.packageName);
      addStringParam("asv", reportData.sdkVersion);
      addStringParam("gaid", reportData.gaid);
      addStringParam("dcid", reportData.dcId);
      addStringParam("acctype", reportData.accType);
      addStringParam("updateConfig", reportData.isSuccess);
      addStringParam("ile", reportData.installer);
      addIntParam("isPre",reportData.isPreInstall);
    }
  }


  public class ViewAction extends ReportAction {
    ViewAction(AdReportData reportData) {
      super(reportData);
      addStringParam("tid", data.triggerId);
      addStringParam("tagId", data.positionId);
      addStringParam("context", buildExtra(reportData));
      addStringParam("ex", data.exception);
      addStringParam("apv", data.clientVersion);
      addStringParam("ch", data.channelId);
      addStringParam("opr", data.operator);
      addStringParam("asv", reportData.sdkVersion);
      addStringParam("gaid", reportData.gaid);
      addStringParam("dsp", reportData.adType);
      addStringParam("placementid", reportData.placementId);
      addStringParam("dcid", reportData.dcId);
      addStringParam("acctype", reportData.accType);
      addStringParam("ile", reportData.installer);
      addIntParam("isPre",reportData.isPreInstall);
    }
  }

  /**
   * The widest parameter set, adding error code and info, latency, status counters and, when the
   * "ads" log key is selected, the raw ad resource data.
   */
  public class DspLoadAction extends ReportAction {
    DspLoadAction(AdReportData reportData) {
      super(reportData);
      addStringParam("tid", data.triggerId);
      addStringParam("tagId", data.positionId);
      addStringParam("context", buildExtra(reportData));
      addStringParam("ex", data.exception);
      addStringParam("apv", data.clientVersion);
      addStringParam("ch", data.channelId);
      addStringParam("opr", data.operator);
      addStringParam("asv", reportData.sdkVersion);
      addStringParam("gaid", reportData.gaid);
      addStringParam("dsp", reportData.adType);
      addStringParam("errorCode", reportData.error);
      addStringParam("errorInfo", reportData.errorInfo);
      addLongParam("latency", reportData.loadLatency);
      addStringParam("status", reportData.status);
      addLongParam("dspStatus", reportData.dspStatus);
      addLongParam("adsCnt", reportData.adsCount);
      addStringParam("placementid", reportData.placementId);
      addStringParam("dcid", reportData.dcId);
      addStringParam("acctype", reportData.accType);
      if (ConfigManager.isSelectedLogKey("ads")) {
        addStringParam("ads", reportData.adResourceData);
      }
      addStringParam("ile", reportData.installer);
      addIntParam("isPre",reportData.isPreInstall);
    }
  }

  /**
   * Same parameters as DislikeAction plus elapsed, which as an int is always sent, as 0 when never
   * set.
   */
  public class CloseAction extends ReportAction {
    CloseAction(AdReportData reportData) {
      super(reportData);
      addStringParam("tid", data.triggerId);
      addStringParam("tagId", data.positionId);
      addStringParam("context", buildExtra(reportData));
      addStringParam("apv", data.clientVersion);
      addStringParam("ch", data.channelId);
      addStringParam("opr", data.operator);
      addStringParam("asv", reportData.sdkVersion);
      addStringParam("gaid", reportData.gaid);
      addStringParam("dsp", reportData.adType);
      addStringParam("placementid", reportData.placementId);
      addStringParam("dcid", reportData.dcId);
      addStringParam("acctype", reportData.accType);
      addStringParam("ile", reportData.installer);
      addIntParam("isPre",reportData.isPreInstall);
      addIntParam("elapsed",reportData.elapsed);
    }
  }

  public class DislikeAction extends ReportAction {
    DislikeAction(AdReportData reportData) {
      super(reportData);
      addStringParam("tid", data.triggerId);
      addStringParam("tagId", data.positionId);
      addStringParam("context", buildExtra(reportData));
      addStringParam("apv", data.clientVersion);
      addStringParam("ch", data.channelId);
      addStringParam("opr", data.operator);
      addStringParam("asv", reportData.sdkVersion);
      addStringParam("gaid", reportData.gaid);
      addStringParam("dsp", reportData.adType);
      addStringParam("placementid", reportData.placementId);
      addStringParam("dcid", reportData.dcId);
      addStringParam("acctype", reportData.accType);
      addStringParam("ile", reportData.installer);
      addIntParam("isPre",reportData.isPreInstall);
    }
  }

  /**
   * The event name becomes the AdAction name, and the helpers below filter values before calling
   * addParam.
   */
  class ReportAction extends AdAction {
    AdReportData data;

    ReportAction(AdReportData reportData) {
      super(reportData.event);
      data = reportData;
    }

    /**
     * Only the key is checked, so int values are always added, 0 included; this is why isPre
     * appears on every action.
     */
    void addIntParam(String key, int value) {
      if (TextUtils.isEmpty(key)) {
        return;
      }
      addParam(key, value);
    }

    void addLongParam(String key, Long value) {
      if (TextUtils.isEmpty(key) || value == null) {
        return;
      }
      addParam(key, value.longValue());
    }

    /**
     * Skips null or empty values, so unset fields produce no parameter at all rather than an empty
     * one.
     */
    void addStringParam(String key, String value) {
      if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
        return;
      }
      addParam(key, value);
    }

    /**
     * Adds the app id, preload flag, custom pair and blackListAd, each only when non-empty; with
     * none set the result is "{}", which is non-empty, so the context parameter is still sent.
     */
    String buildExtra(AdReportData reportData) {
      if (reportData == null) {
        return "";
      }
      JSONObject extraObj = new JSONObject();
      try {
        if (!TextUtils.isEmpty(reportData.appId)) {
          extraObj.put("mid", reportData.appId);
        }
        if (!TextUtils.isEmpty(reportData.isPreload)) {
          extraObj.put("preload", reportData.isPreload);
        }
        if (!TextUtils.isEmpty(reportData.customKey)) {
          // The custom key becomes a JSON key as given; org.json removes the key instead of
          // storing anything when customValue is null.
          extraObj.put(reportData.customKey,reportData.customValue);
        }

        if (!TextUtils.isEmpty(reportData.blackListAd)){
          extraObj.put("blackListAd", reportData.blackListAd);
        }
        return extraObj.toString();
      } catch (JSONException e) {
        e.printStackTrace();
        // addStringParam drops this empty string, so the context parameter is omitted.
        return "";
      }
    }
  }
}
