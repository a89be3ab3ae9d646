package com.xiaomi.music.parser;

import android.net.Uri;

import com.xiaomi.music.util.StreamHelper;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A query that can be run again, with the content uris whose changes call for that.
 */
public interface IQuery<T> {
    T query();

    Uri[] getObserverUris();

    final class Transform {
        private Transform() {
        }

        public interface Connector<T> {
            /**
             * One result out of the results of the composed queries, in their order.
             */
            T connect(List<T> results);
        }

        /**
         * The source's result through the parser. A parser failure is rethrown unchecked. A
         * source result that is Closeable (a cursor) is closed once parsed.
         */
        public static <T, F> IQuery<T> byParser(final IQuery<F> source, final Parser<T, F> parser) {
            return new IQuery<T>() {
                @Override
                public T query() {
                    F from = source.query();
                    try {
                        return parser.parse(from);
                    } catch (RuntimeException | Error e) {
                        throw e;
                    } catch (Throwable t) {
                        throw new RuntimeException("parse failed, parser=" + parser, t);
                    } finally {
                        if (from instanceof Closeable) {
                            StreamHelper.closeSafe((Closeable) from);
                        }
                    }
                }

                @Override
                public Uri[] getObserverUris() {
                    return source.getObserverUris();
                }
            };
        }

        /**
         * Runs every query and joins their results; observes the uris of all of them.
         */
        public static <T> IQuery<T> compose(final List<IQuery<T>> queries,
                final Connector<T> connector) {
            return new IQuery<T>() {
                @Override
                public T query() {
                    List<T> results = new ArrayList<T>(queries.size());
                    for (IQuery<T> q : queries) {
                        results.add(q.query());
                    }
                    return connector.connect(results);
                }

                @Override
                public Uri[] getObserverUris() {
                    Set<Uri> uris = new LinkedHashSet<Uri>();
                    for (IQuery<T> q : queries) {
                        Uri[] each = q.getObserverUris();
                        if (each != null) {
                            for (Uri u : each) {
                                uris.add(u);
                            }
                        }
                    }
                    return uris.toArray(new Uri[uris.size()]);
                }
            };
        }
    }
}
