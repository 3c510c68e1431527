package app.dns;

import java.util.Vector;

/**
 * A DNS question for one name; after Resolver.resolve it also holds the answers.
 */
public class Query {

	public final String name;
	public Vector<Answer> answers = new Vector<Answer>();

	public Query(String name) {
		this.name = name;
	}

	/** One answer record: its type and, for TXT, its text strings joined. */
	public static class Answer {
		public final int type;
		private final Object data;

		public Answer(int type, Object data) {
			this.type = type;
			this.data = data;
		}

		public Object data() {
			return data;
		}
	}
}
