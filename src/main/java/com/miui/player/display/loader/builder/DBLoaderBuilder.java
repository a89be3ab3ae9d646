/*
 * Builds list loaders that read models from a database query and turn them into one root
 * DisplayItem with a child per model. The fluent setters fill in the parsers first. build() then
 * wraps a DBLoader around a callback that runs buildQuery() with the loader's own ref and URI.
 * buildQuery() resolves the query from the URI and attaches a parser that maps the query's Result
 * into the root. It routes error codes and empty lists to an optional placeholder parser. The
 * query factory, root parser and item parser must be set before a load runs.
 */
package com.miui.player.display.loader.builder;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.miui.player.app.ApplicationHelper;
import com.miui.player.display.loader.DBLoader;
import com.miui.player.display.loader.Loader;
import com.miui.player.display.model.DisplayItem;
import com.miui.player.util.Decorator;
import com.xiaomi.music.MusicErrorCode;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.online.OnlineErrorCode;
import com.xiaomi.music.parser.IQuery;
import com.xiaomi.music.parser.Parser;
import com.xiaomi.music.parser.Parsers;

import java.util.ArrayList;
import java.util.List;

public final class DBLoaderBuilder<T> implements LoaderDef.LoaderBuilder {
    /**
     * Turns the request URI into a query whose Result carries the raw model list; buildQuery
     * throws when this yields nothing.
     */
    private Parser<IQuery<Result<List<T>>>, Uri> mQueryFactory;
    private Decorator<Loader<DisplayItem>> mDecorator;
    private Parser<DisplayItem, Uri> mRootParser;
    /**
     * Optional; when set, an error code or an empty model list produces its placeholder item
     * instead of a root with children.
     */
    private Parser<DisplayItem, Result<Uri>> mEmptyParser;
    private Parser<DisplayItem, Pair<T, Uri>> mItemParser;
    /**
     * Optional post-processing of the built child list; when unset, the children are used as
     * parsed.
     */
    private Parser<List<DisplayItem>, List<DisplayItem>> mTransfer;

    public DBLoaderBuilder<T> queryBy(Parser<IQuery<Result<List<T>>>, Uri> factory) {
        mQueryFactory = factory;
        return this;
    }

    /**
     * Adapts a query that yields some other type F; the given parser converts F into the model
     * list, and the Result is tagged OK whenever that parser returns, so such loads reach the
     * placeholder only through an empty list.
     */
    public <F> DBLoaderBuilder<T> queryBy(final Parser<IQuery<F>, Uri> factory, final Parser<List<T>, F> parser) {
        mQueryFactory = new Parser<IQuery<Result<List<T>>>, Uri>() {
            @Override
            public IQuery<Result<List<T>>> parse(final Uri uri) throws Throwable {
                return IQuery.Transform.byParser(factory.parse(uri), new Parser<Result<List<T>>, F>() {
                    @Override
                    public Result<List<T>> parse(F f) throws Throwable {
                        return Result.create(OnlineErrorCode.OK, parser.parse(f));
                    }
                });
            }
        };
        return this;
    }

    public DBLoaderBuilder<T> decorateBy(Decorator<Loader<DisplayItem>> decorator) {
        mDecorator = decorator;
        return this;
    }

    public DBLoaderBuilder<T> parseRootBy(Parser<DisplayItem, Uri> parser) {
        mRootParser = parser;
        return this;
    }

    public DBLoaderBuilder<T> parseEmptyBy(Parser<DisplayItem, Result<Uri>> parser) {
        mEmptyParser = parser;
        return this;
    }

    public DBLoaderBuilder<T> parseItemBy(Parser<DisplayItem, Pair<T, Uri>> parser) {
        mItemParser = parser;
        return this;
    }

    public DBLoaderBuilder<T> transferBy(Parser<List<DisplayItem>, List<DisplayItem>> transfer) {
        mTransfer = transfer;
        return this;
    }

    final public IQuery<DisplayItem> buildQuery(final String ref, final Uri uri) {
        // A null from parseSilent is turned into IllegalArgumentException, so a URI the factory
        // cannot handle fails here rather than during the load.
        IQuery<Result<List<T>>> queryFactory = Parsers.parseSilent(uri, mQueryFactory);
        if (queryFactory == null) {
            throw new IllegalArgumentException("no query, uri="+uri);
        }

        return IQuery.Transform.byParser(queryFactory, Parsers.<Result<List<T>>, DisplayItem>chain()
                .succeed(new Parser<DisplayItem, Result<List<T>>>() {
                    @Override
                    public DisplayItem parse(Result<List<T>> r) throws Throwable {
                        // Example: with a placeholder parser set, a Result with a non-OK code
                        // gives placeholder(code, uri); an OK Result with zero models gives
                        // placeholder(ERROR_DATA_EMPTY, uri).
                        if (mEmptyParser != null) {
                            if (r.mErrorCode != OnlineErrorCode.OK) {
                                return mEmptyParser.parse(Result.create(r.mErrorCode, uri));
                            } else if (r.mData == null || r.mData.isEmpty()) {
                                transfer(new ArrayList<DisplayItem>());
                                return mEmptyParser.parse(Result.create(MusicErrorCode.ERROR_DATA_EMPTY, uri));
                            }
                        }

                        // The root parser's children list is replaced by a fresh one, and the root
                        // is stamped with the caller's ref.
                        DisplayItem root = mRootParser.parse(uri);
                        root.from = ref;
                        root.children = new ArrayList<>();
                        Parser<DisplayItem, Pair<T, Uri>> parser = mItemParser;
                        List<DisplayItem> internal = new ArrayList<>();
                        // Each model becomes one child, in query order, paired with the same
                        // request URI.
                        for (T model : r.mData) {
                            internal.add(parser.parse(new Pair<>(model, uri)));
                        }
                        // A null list passes through unchanged, and so does any list when no
                        // transfer parser is set.
                        List<DisplayItem> items = transfer(internal);
                        root.children.addAll(items);
                        // Runs only after all children are attached, so the linking sees the final
                        // list.
                        root.buildLink(true);
                        return root;
                    }

                    private List<DisplayItem> transfer(List<DisplayItem> list) throws Throwable {
                        if (list != null && mTransfer != null) {
                            return mTransfer.parse(list);
                        } else {
                            return list;
                        }
                    }
                }));
    }

    @Override
    public final Loader<DisplayItem> build(String ref, Uri uri) {
        final Context context = ApplicationHelper.instance().getContext();
        // The loader gets a callback rather than a finished query, so each query is built from the
        // ref and URI the loader passes in.
        Loader<DisplayItem> ret = new DBLoader(context, ref, uri, new IDBQueryBuilder<DisplayItem>() {
            @Override
            public IQuery<DisplayItem> buildQuery(String ref, Uri uri) {
                return DBLoaderBuilder.this.buildQuery(ref, uri);
            }
        });
        // The decorator, if set, receives the plain DBLoader and its return value replaces it.
        return mDecorator != null ? mDecorator.decorate(ret) : ret;
    }

    /**
     * Here DisplayItem is a type variable that shadows the model class, not the class itself.
     */
    public static interface IDBQueryBuilder<DisplayItem> {
        public abstract IQuery<DisplayItem> buildQuery(String ref, Uri uri);
    }
}
