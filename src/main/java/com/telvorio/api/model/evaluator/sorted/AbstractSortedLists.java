/*
 * Keeps ordered lists of model objects, sorts them through requests queued on a SyncRequester or
 * locally, and caches each list's order in a NetworkCache as comma-joined ids. A list first loads
 * its cached ids and sort type. Until that load runs, calls to getSortedList only set a flag, and
 * postLoad replays that call once. After loading, getSortedList compares the goal sort type with
 * the current one and queues an online or offline sort request. New data enters through addData or
 * refreshDataIfDifferent, which clear the pending-response flag. The static sort helper filters a
 * collection by an optional predicate and orders it by an optional comparator.
 */
package com.telvorio.api.model.evaluator.sorted;

import com.telvorio.api.model.JSONifiable;
import com.telvorio.api.model.JSONifiableMap;
import com.telvorio.api.model.evaluator.JsonGraphBase;
import com.telvorio.api.model.evaluator.SyncRequest;
import com.telvorio.api.model.evaluator.SyncRequester;
import com.telvorio.api.model.evaluator.comparators.ComparatorUtils;
import com.telvorio.api.model.evaluator.predicates.Predicate;
import com.telvorio.api.persist.NetworkCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class AbstractSortedLists {
    public static final String TAG = AbstractSortedLists.class.getSimpleName();

    public interface SortedList<T extends JSONifiable> {
        List<T> getSortedList(SyncRequester requester, SortMode sortMode);

        List<T> getLastSortedList();
        List<T> localSort();
    }

    public abstract void save(NetworkCache prefs);

    public abstract void load(NetworkCache prefs, JsonGraphBase jsonGraphBase, JSONifiable.OnLinkLoaded onLoaded);

    public abstract static class AbstractSortedList<T extends JSONifiable> implements SortedList<T> {
        /**
         * The sort type the held results were produced with. goalSortType is the one last
         * requested, and the list is out of date whenever the two differ.
         */
        protected ComparatorUtils.SortType currentSortType = ComparatorUtils.SortType.NONE;
        protected ComparatorUtils.SortType goalSortType = ComparatorUtils.SortType.NONE;

        protected int currentSortedCount = 0;

        /**
         * Starts true, so an empty list counts as out of date and as loading for the first time
         * until told otherwise.
         */
        protected boolean hasMoreObjectsOnline = true;

        /**
         * Set while an online sort request is pending. getSortedList defers new requests while
         * this flag is set or while the cache has not been loaded.
         */
        protected boolean isAwaitingSortResponse = false;
        protected boolean isLoadedFromCache = false;
        /**
         * Records that getSortedList was called before the cache load, so postLoad repeats that
         * call once.
         */
        protected boolean makeRequestsOnLoad = false;

        protected String sortedParentId;
        protected String currentSortedFilter;
        protected String goalSortFilter;

        protected List<T> results = new ArrayList<>();
        protected int startIndex = 0;
        protected int endIndex = 0;

        /**
         * True only while endIndex is still 0, meaning nothing has been added or restored, and the
         * server may still hold objects.
         */
        public boolean isLoadingForFirstTime() {
            return endIndex == 0 && hasMoreObjectsOnline;
        }

        public List<T> getResults() {
            return results;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }

        public void setHasMoreObjectsOnline(boolean has) {
            hasMoreObjectsOnline = has;
        }

        public boolean hasMoreObjectsOnline() {
            return hasMoreObjectsOnline;
        }

        protected abstract String getCacheId();

        public void save(NetworkCache prefs) {
            // The sort type is stored under a key prefixed with sortType_, so it sits beside the
            // id list, which uses the bare cache id.
            prefs.putString("sortType_" + getCacheId(), currentSortType.name());

            List<T> lastResults = new ArrayList<>(getLastSortedList());

            if (lastResults != null && lastResults.size() > 0) {
                StringBuilder idString = new StringBuilder();
                for (T result : lastResults) {
                    idString.append(result.getId())
                            .append(",");
                }

                // Drops the trailing comma, so ids a and b are stored as "a,b".
                idString.deleteCharAt(idString.length() - 1);

                prefs.putString(getCacheId(), idString.toString());
            } else {
                // An empty string marks an empty list, and load treats it as nothing cached.
                prefs.putString(getCacheId(), "");
            }

            prefs.apply();
        }

        /**
         * Looks up the graph's map for the helper's instance type and delegates to the map-based
         * overload.
         */
        public boolean load(SyncRequester requester, SortMode sortMode, NetworkCache prefs, JsonGraphBase jsonGraph, JSONifiableMap.InstanceHelper<T> helper) {
            Class type = helper.getInstanceType();
            JSONifiableMap map = jsonGraph.getMapForClass(type);
            return load(requester, sortMode, prefs, map, helper);
        }

        public boolean load(SyncRequester requester, SortMode sortMode, NetworkCache prefs, JSONifiableMap map, JSONifiableMap.InstanceHelper<T> helper) {
            // Defaults to NONE when no sort type was saved. An unknown stored name also falls back
            // to NONE below, because valueOf throws IllegalArgumentException for it.
            String sortTypeStr = prefs.getPrefs().getString("sortType_" + getCacheId(), ComparatorUtils.SortType.NONE.name());

            try {
                currentSortType = ComparatorUtils.SortType.valueOf(sortTypeStr);
                goalSortType = currentSortType;
            } catch (IllegalArgumentException error) {
                currentSortType = goalSortType = ComparatorUtils.SortType.NONE;
            }

            // Splitting an empty string yields one empty element, so the check below catches both
            // a missing entry and an empty one.
            String[] idStrings = prefs.getPrefs().getString(getCacheId(), "").split(",");
            if (idStrings.length == 0 || idStrings[0].isEmpty()) {
                postLoad(requester, sortMode);
                return false;
            }

            List<T> tempResults = new ArrayList<>();

            for (String id : idStrings) {
                // Each cached id becomes an object from the map via getOrCreateEmpty, and setId
                // stamps the id on it; the cached order is kept.
                T toAdd = (T) map.getOrCreateEmpty(id, helper);
                toAdd.setId(id);
                tempResults.add(toAdd);
            }

            results = tempResults;


            // endIndex and the sorted count both take the restored size, so a restored list no
            // longer counts as loading for the first time.
            endIndex = tempResults.size();
            currentSortedCount = tempResults.size();

            postLoad(requester, sortMode);

            return true;
        }

        /**
         * Marks the cache as loaded, then replays a getSortedList call that arrived earlier and
         * clears the flag afterwards.
         */
        private void postLoad(SyncRequester requester, SortMode sortMode) {
            isLoadedFromCache = true;

            if (makeRequestsOnLoad)
            {
                getSortedList(requester, sortMode);
                makeRequestsOnLoad = false;
            }
        }

        protected abstract SyncRequest getOnlineSortSyncRequest();

        protected abstract SyncRequest getOnlineRefreshSyncRequest(SyncRequester requester);

        protected abstract SyncRequest getOfflineSortSyncRequest(SyncRequester requester);

        protected abstract List<T> performLocalSort();

        public void resetData() {
            results.clear();
        }

        /**
         * A batch whose sort type differs from the current one replaces the held results instead
         * of appending to them. endIndex follows the new size.
         */
        public void addData(List<T> toAdd, ComparatorUtils.SortType sortType) {
            if (sortType != currentSortType) {
                resetData();
                currentSortType = sortType;
            }

            results.addAll(toAdd);
            endIndex = results.size();

            isAwaitingSortResponse = false;
        }

        /**
         * Only clears the pending flag, so later getSortedList calls can queue requests again. The
         * held results are kept.
         */
        public void onNetworkRefreshFailed() {
            isAwaitingSortResponse = false;
        }

        /**
         * Compares the sort type, then the size, then ids position by position. For example, ids
         * [a,b] checked against held [a,c] differ at index 1, so the list is replaced and true is
         * returned.
         */
        public boolean refreshDataIfDifferent(List<T> toCheck, ComparatorUtils.SortType sortType) {
            boolean isDifferent = sortType != currentSortType || toCheck.size() != results.size();

            for (int i = 0; !isDifferent && i < toCheck.size(); i++) {
                T checkResult = toCheck.get(i);
                T mResult = results.get(i);

                if (!checkResult.getId().equals(mResult.getId())) {
                    isDifferent = true;
                }
            }

            if (isDifferent) {
                resetData();
                addData(toCheck, sortType);
                return true;
            }

            return false;
        }

        @Override
        public List<T> getLastSortedList() {
            return results;
        }

        public void setSortType(ComparatorUtils.SortType sortType) {
            goalSortType = sortType;
        }

        public ComparatorUtils.SortType getGoalSortType() {
            return goalSortType;
        }

        public boolean isSortTypeModified() {
            return goalSortType != currentSortType;
        }

        public void setSortFilter(String filter) {
            goalSortFilter = filter;
        }

        public String getSortFilter() {
            return goalSortFilter;
        }

        public boolean isOutOfDate() {
            // && binds tighter than ||, so the list is out of date when it is empty and may still
            // have online objects, or whenever the sort types differ.
            boolean isOutOfDate = hasMoreObjectsOnline && results.size() == 0 || currentSortType != goalSortType;
            return isOutOfDate;
        }

        /**
         * Both online modes queue the online sort request and mark a response as pending. OFFLINE
         * queues the offline request without setting that flag. The current results are returned
         * unchanged, because queuing a request fills nothing here.
         */
        public List<T> sort(SyncRequester requester, SortMode sortMode) {
            if (sortMode == SortMode.ONLINE || sortMode == SortMode.ONLINE_WITH_REFRESH) {
                makeRequest(requester, getOnlineSortSyncRequest());
                isAwaitingSortResponse = true;

            } else {
                makeRequest(requester, getOfflineSortSyncRequest(requester));
            }

            return results;
        }

        @Override
        public List<T> getSortedList(SyncRequester requester, SortMode sortMode) {
            // Before the cache load, or while an online sort is pending, the call is only recorded
            // and the held results are returned.
            if (!isLoadedFromCache || isAwaitingSortResponse) {
                makeRequestsOnLoad = true;
                return results;
            }

            boolean isOutOfDate = isOutOfDate();

            if (isOutOfDate) {
                results = sort(requester, sortMode);
            } else if (!isOutOfDate && sortMode == SortMode.ONLINE_WITH_REFRESH) {
                makeRequest(requester, getOnlineRefreshSyncRequest(requester));
            }

            return results;
        }

        @Override
        public List<T> localSort() {
            // Locally sorted results are treated as produced with the goal sort type, so a changed
            // sort type or order replaces the list.
            List<T> newResults = performLocalSort();
            refreshDataIfDifferent(newResults, goalSortType);
            return results;
        }

        /**
         * A null request is skipped, so the request factories can return null.
         */
        private void makeRequest(SyncRequester requester, SyncRequest refreshSyncRequest) {
            if (refreshSyncRequest != null) {
                requester.addSyncRequest(refreshSyncRequest);
            }
        }
    }

    /**
     * Builds a new list of the objects that pass the predicate, or all of them when the predicate
     * is null. Iteration order is kept unless a comparator is given, in which case
     * Collections.sort orders the list stably.
     */
    public static <T> List<T> sort(Collection<T> objects, Comparator<T> comparator, Predicate<T> predicate) {
        final List<T> sortedList = new ArrayList<>();

        for (T object : objects) {
            if (predicate == null || predicate.isValid(object)) {
                sortedList.add(object);
            }
        }

        //Only sort if a comparator was given.
        if (comparator != null) {
            Collections.sort(sortedList, comparator);
        }

        return sortedList;
    }
}
