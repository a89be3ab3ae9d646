/*
 * Provides helpers that run Parser objects and compose them into pipelines. Chain starts a
 * ChainParser: its succeed appends a later step and its precede prepends an earlier one, each
 * returning a new ChainParser that wraps a Transformer. Running the result feeds each parser's
 * output into the next. The deprecated helpers use such pipelines to bridge fastjson and org.json
 * objects, converting on the way in and back again so that org.json parsers can be reused.
 */
package com.xiaomi.music.parser;

import com.alibaba.fastjson.JSONArray;
import com.xiaomi.music.MusicErrorCode;
import com.xiaomi.music.model.Result;
import com.xiaomi.music.util.MusicLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public final class Parsers {
	static final String TAG = "Parsers";

	public static Chain chain() {
		return new Chain();
	}

	public static <T, F> T parse(F from, Parser<T, F> parser) throws Throwable {
		return parser.parse(from);
	}

	/**
	 * Any Throwable is logged and turned into null, so callers cannot tell a failure from a parser
	 * that returned null.
	 */
	public static <T, F> T parseSilent(F from, Parser<T, F> parser) {
		try {
			return parser.parse(from);
		} catch (Throwable e) {
			MusicLog.e(TAG, "from=" + from + ", parser=" + parser, e);
			return null;
		}
	}

	public static <T> Parser<T, com.alibaba.fastjson.JSONObject> jsonToObj(final Class<T> clz) {
		return new Parser<T, com.alibaba.fastjson.JSONObject>() {
			@Override
			public T parse(com.alibaba.fastjson.JSONObject from) {
				return JSON.parseObject(from, clz);
			}
		};
	}

	public static <T> Parser<T, String> stringToObj(final Class<T> clz) {
		return new Parser<T, String>() {
			@Override
			public T parse(String from) {
				return JSON.parseObject(from, clz);
			}
		};
	}

	/**
	 * Yields the first element, or null for a null or empty iterable; the class argument only
	 * fixes T.
	 */
	public static <T> Parser<T, Iterable<T>> filterFirst(final Class<T> clasz) {
		return new Parser<T, Iterable<T>>() {
			@Override
			public T parse(Iterable<T> from) {
				if (from == null) {
					return null;
				}
				Iterator<T> iterator = from.iterator();
				return iterator.hasNext() ? iterator.next() : null;
			}
		};
	}

	@Deprecated
	public static <T> List<T> parseArray(JSONArray json,
	                                     Parser<T, com.alibaba.fastjson.JSONObject> parser) {
		// Elements whose parse result is null are dropped. Any exception, including a non-object
		// element failing the cast, discards the whole list and returns null.
		try {
			List<T> list = new ArrayList<T>(json.size());
			Iterator<Object> iterator = json.iterator();
			while (iterator.hasNext()) {
				T t = parser.parse((com.alibaba.fastjson.JSONObject) iterator.next());
				if (t != null) {
					list.add(t);
				}
			}
			return list;
		} catch (Throwable e) {
			MusicLog.e(TAG, "from=" + null, e);
			return null;
		}
	}

	@Deprecated
	private static final Parser<org.json.JSONObject, com.alibaba.fastjson.JSONObject> JSON_FAST_TO_ORG = new Parser<org.json.JSONObject, com.alibaba.fastjson.JSONObject>() {
		@Override
		public org.json.JSONObject parse(com.alibaba.fastjson.JSONObject from)
				throws Throwable {
			return JSON.toOrgJSONObject(from);
		}
	};

	@Deprecated
	public static <T> Result<T> parseJson(org.json.JSONObject json,
	                                      Parser<Result<T>, org.json.JSONObject> parser) {
		// The org.json input is turned into fastjson, and the chain converts it back before
		// running parser, so the raw data recorded by parseResult comes from the fastjson form.
		return parseResult(JSON.toJSONObject(json),
				chain().succeed(JSON_FAST_TO_ORG)
						.succeed(parser));
	}

	@Deprecated
	private static <T> Result<T> parseResult(com.alibaba.fastjson.JSONObject json,
	                                         Parser<Result<T>, com.alibaba.fastjson.JSONObject> parser) {
		// Parse failures still return a Result, created from ERROR_BAD_FORMAT, and both paths
		// attach the raw JSON text.
		try {
			Result<T> result = parser.parse(json);
			result.setRawData(json.toString());
			return result;
		} catch (Throwable e) {
			MusicLog.e(TAG, json.toString(), e);
			Result<T> result = Result.create(MusicErrorCode.ERROR_BAD_FORMAT);
			result.setRawData(json.toString());
			return result;
		}
	}

	@Deprecated
	public static <T> List<T> parseArray(org.json.JSONArray json,
	                                     Parser<T, org.json.JSONObject> parser) {
		return parseArray(JSON.toJSONArray(json),
				chain().succeed(JSON_FAST_TO_ORG)
						.succeed(parser));
	}

	public static class ChainParser<T, F> implements Parser<T, F> {
		private final Parser<T, F> mParser;

		ChainParser(Parser<T, F> parser) {
			mParser = parser;
		}

		@Override
		public T parse(F from) throws Throwable {
			return mParser.parse(from);
		}

		/**
		 * Runs this parser first and then the given one; for example,
		 * chain().succeed(a).succeed(b) parses x as b(a(x)).
		 */
		public <N> ChainParser<N, F> succeed(Parser<N, ? super T> parser) {
			return new ChainParser<N, F>(merge(parser, mParser));
		}

		/**
		 * Runs the given parser first, so its output type must fit this chain's input.
		 */
		public <P> ChainParser<T, P> precede(Parser<? extends F, P> parser) {
			return new ChainParser<T, P>(merge(mParser, parser));
		}

		static <T, M, F> Parser<T, F> merge(final Parser<T, ? super M> parser1,
		                                    final Parser<? extends M, F> parser2) {
			return new Transformer<T, M, F>(parser1, parser2);
		}

		final static class Transformer<T, M, F> implements Parser<T, F> {
			private final Parser<T, ? super M> mParser1;
			private final Parser<? extends M, F> mParser2;

			public Transformer(Parser<T, ? super M> parser1, Parser<? extends M, F> parser2) {
				this.mParser1 = parser1;
				this.mParser2 = parser2;
			}

			@Override
			public T parse(F from) throws Throwable {
				// parser2 is the inner step, and its result m feeds parser1.
				M m = this.mParser2.parse(from);
				return mParser1.parse(m);
			}
		}
	}

	public static final class Chain {
		Chain() {
		}

		public <T, F> ChainParser<T, F> succeed(Parser<T, F> parser) {
			return new ChainParser<T, F>(parser);
		}

		/**
		 * Behaves the same as succeed: both only wrap the parser as the first step of a chain.
		 */
		public <T, F> ChainParser<T, F> procede(Parser<T, F> parser) {
			return new ChainParser<T, F>(parser);
		}
	}
}
