package com.dortevex.life.roster;

import android.net.Uri;

/**
 * Tables of RosterProvider: the signed-in user's vCard and the roster kept beside it.
 */
public final class Contracts {
	public static final String AUTHORITY = "com.dortevex.jdsmart.roster.provider";
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	/** _id, jid (bare), timestamp, nickname, avatar (blob), birthday. */
	public static final class VCards {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "vcards");
	}

	/** _id, jid, name. */
	public static final class Rosters {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "rosters");
	}

	/** _id, name. */
	public static final class RosterGroups {
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "roster_groups");
	}
}
