/* Stand-in for the maker's social-network library: a community contest. */
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

public final class Contest {
    private Contest() {
    }

    /** Contest details (plain data). */
    public static class ContestInfoResult extends Model {
        public ContestInfo result;
    }

    /** The contest itself, as the contest info request returns it. */
    public static class ContestInfo extends Model {
        public String descriptionForPost;
    }
}
