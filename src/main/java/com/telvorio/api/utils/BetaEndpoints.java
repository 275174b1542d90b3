/*
 * Builds URL strings for beta API endpoints. The three feature URLs come from plain String.format,
 * and the interview URLs come from a fluent Builder that collects a path, includes, bracketed
 * filters, paging and sort, then renders them in build. The shared baseInterviewUrl preset carries
 * the position filter and the include list, and callers chain more filters and paging onto it
 * before build. Each setter overwrites a single field, so a later max call replaces the preset's
 * MAX_ALL, while filter and include calls accumulate.
 */
package com.telvorio.api.utils;

import com.telvorio.api.model.evaluator.comparators.ComparatorUtils;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils.SortType;

public class BetaEndpoints {

    /**
     * Emitted as qr=-1 by every URL that passes it to max.
     */
    public static int MAX_ALL = -1;


    /**
     * The host is inserted as given and followed by '/', so a host ending in '/' yields a double
     * slash; Builder.build instead checks for one.
     */
    public static String accountFeaturesUrl(String host, String accountId){
        return String.format("%1$s/api/beta/features/account-%2$s/",
                host,
                accountId);
    }

    public static String teamFeaturesUrl(String host, String teamId){
        return String.format("%1$s/api/beta/features/team-%2$s/",
                host,
                teamId);
    }

    public static String positionFeaturesUrl(String host, String positionId){
        return String.format("%1$s/api/beta/features/position-%2$s/",
                host,
                positionId);
    }

    public static String interviewActionUrl(String host, String interviewId) {
        return new BetaEndpoints.Builder(host)
                .path("api/beta/interviews/actions/")
                .max(MAX_ALL)
                .filter("id", "in", interviewId)
                .build();
    }

    /**
     * Each inenum value is a comma-separated list of allowed values, passed through unencoded.
     */
    public static String liveInterviewJoinableUrl(String host) {
        return new BetaEndpoints.Builder(host)
                .path("api/beta/interviews/")
                .max(MAX_ALL)
                .include("basic")
                .filter("status", "inenum", "not-started,in-progress")
                .filter("position.interviewType", "inenum", "live-recorded,live-non-recorded")
                .build();
    }

    public static String liveInterviewUrl(String host,
                                          String positionId,
                                          int startIdx,
                                          int resCount,
                                          ComparatorUtils.SortType sortType) {
        // The base preset already set max to MAX_ALL; max(resCount) here overwrites it. The status
        // filter is appended after the preset's three filters.
        return baseInterviewUrl(host, positionId)
                .filter("status", "inenum", "complete,not-started,in-progress")
                .index(startIdx)
                .max(resCount)
                .sort(sortType)
                .build();
    }

    public static String interviewUrl(String host,
                                     String positionId,
                                     int startIdx,
                                     int resCount,
                                     ComparatorUtils.SortType sortType) {
        return baseInterviewUrlWithStatusFilter(host, positionId)
                .index(startIdx)
                .max(resCount)
                .sort(sortType)
                .build();
    }

    private static BetaEndpoints.Builder baseInterviewUrlWithStatusFilter(String host, String positionId) {
        return baseInterviewUrl(host, positionId)
                .filter("status", "enum", "complete");
    }

    /**
     * Keeps the preset's qr=-1 and adds an id equality filter; no status filter is applied.
     */
    public static String interviewUrl(String host,
                                      String positionId,
                                      String interviewId) {
        return baseInterviewUrl(host, positionId)
                    .filter("id", "eq", interviewId)
                    .build();
    }
    /**
     * The includes join into one list, so the query begins ?include=basic,customState,... followed
     * by qf=[position.id:eq:<id>][!?customState.isHidden][!isArchived].
     */
    private static BetaEndpoints.Builder baseInterviewUrl(String host, String positionId) {
        return new BetaEndpoints.Builder(host)
            .path("api/beta/interviews/")
            .max(MAX_ALL)
            .product("telvorio")
            .include("basic")
            .include("customState")
            .include("documents")
            .include("extended")
            .include("myEvaluation")
            .include("hasShakerIntegration")
            .include("tags")
            .include("results")
            .include("evaluation_info")
            .filter("position.id", "eq", positionId)
            .filter("!?customState.isHidden")
            .filter("!isArchived")
            ;
    }


    /**
     * build reads the fields without resetting them, so it can be called repeatedly. Filters or
     * includes added between calls also appear in later results.
     */
    public static class Builder {

        String host;
        String path;
        StringBuilder includes = new StringBuilder();
        StringBuilder filters = new StringBuilder();
        /**
         * Null means the parameter is left out of the query; index and max start null and are
         * emitted only once set.
         */
        Integer maxCount = null;
        Integer startIndex = null;
        /**
         * NONE, like null, suppresses the qo parameter in build.
         */
        ComparatorUtils.SortType sortType = SortType.NONE;
        String product;

        public Builder(String host) {
            this.host = host;
        }

        public Builder path(String path){
            this.path = path;
            return this;
        }

        public Builder index(int index){
            this.startIndex = index;
            return this;
        }

        public Builder max(int max){
            this.maxCount = max;
            return this;
        }

        public Builder sort(SortType s) {
            this.sortType = s;
            return this;
        }

        public Builder include(String include){
            // Commas go only between entries: include("basic") then include("tags") gives
            // basic,tags.
            if(this.includes.length() != 0)
                includes.append(",");
            includes.append(include);
            return this;
        }

        public Builder product(String to) {
            this.product = to;
            return this;
        }

        /**
         * Wraps a raw expression in brackets, e.g. filter("!isArchived") appends [!isArchived].
         * Consecutive filters are concatenated with no separator.
         */
        public Builder filter(String filter) {
            filters.append('[');
            filters.append(filter);
            filters.append(']');
            return this;
        }

        /**
         * Produces [field:expression:value] with no escaping, so a colon or bracket inside value
         * is passed through as is.
         */
        public Builder filter(String field, String expression, String value) {
            filters.append('[');
            filters.append(field);
            filters.append(':');
            filters.append(expression);
            filters.append(':');
            filters.append(value);
            filters.append(']');
            return this;
        }

        @Override
        public String toString(){
            return build();
        }

        private String getSortTypeString(SortType sortType) {

            String sort = "";
            // DATE and COMPLETED share one key. Any constant not listed, like NONE, yields an
            // empty string; build skips the call only for NONE and null.
            switch(sortType) {
                case TITLE:
                    sort = "title";
                    break;
                case NAME:
                    sort = "firstName";
                    break;
                case DATE:
                case COMPLETED:
                    sort = "-lastStatusChangeDate";
                    break;
                case MY_RATING:
                    sort = "-myEvaluation.averageRating";
                    break;
                case MY_RATING_OR_RECOMMENDATION:
                    sort = "-myEvaluation.decision";
                    break;
                case SCORE:
                    sort = "-results.averageCodevueScore";
                    break;
                case INSIGHTS_SCORE:
                    sort = "-evaluationInfo.insightsRanking";
                    break;
                case START_DATE:
                    sort = "-startDate";
                    break;
                case ASSESSMENT:
                    sort = "myEvaluation.customAssessmentEvaluations.customAssessmentOptionId";
                    break;
                case NONE:
                default:
                    break;
            }

            return sort;
        }

        /**
         * host and path must be non-null and non-empty, because their last character is read. A
         * trailing slash is added to each only when absent. Parameters come out in a fixed order:
         * include, qf, qr, qi, qo, product.
         */
        public String build(){
            StringBuilder s = new StringBuilder();
            s.append(host);
            if(host.charAt(host.length() - 1) != '/')
                s.append('/');
            s.append(path);
            if(path.charAt(path.length() - 1) != '/')
                s.append('/');
            StringBuilder queryAppends = new StringBuilder();
            if(includes.length() != 0)
                appendQueryParams(queryAppends, "include", includes);
            if(filters.length() != 0)
                appendQueryParams(queryAppends, "qf", filters);
            if(maxCount != null)
                appendQueryParams(queryAppends, "qr", maxCount.toString());
            if(startIndex != null)
                appendQueryParams(queryAppends, "qi", startIndex.toString());
            // The null check keeps a null sortType out of the switch in getSortTypeString, which
            // would throw on it.
            if(sortType != SortType.NONE && sortType != null ) {
                appendQueryParams(queryAppends, "qo", getSortTypeString(sortType) );
            }
            if(product != null) {
                appendQueryParams(queryAppends, "product", product);
            }
            s.append(queryAppends);

            return  s.toString();
        }

        public void appendQueryParams(StringBuilder b, String param, String value){
            // The first parameter gets '?' and later ones '&', which assumes b holds only query
            // text from this builder. A non-empty b from elsewhere would start with '&'.
            b.append((b.length() == 0) ? '?' : '&');
            b.append(param);
            b.append('=');
            b.append(value);
        }

        /**
         * Same rule as the String overload; appending the StringBuilder copies its current
         * contents.
         */
        public void appendQueryParams(StringBuilder b, String param, StringBuilder value){
            b.append((b.length() == 0) ? '?' : '&');
            b.append(param);
            b.append('=');
            b.append(value);
        }

    }

}
