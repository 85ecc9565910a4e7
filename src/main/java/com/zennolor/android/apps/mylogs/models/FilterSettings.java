/*
 * Persists the log list's filter choices in the "filter_settings" preferences file: log, category,
 * subcategory, date range, rating, search text, sort order and view type. Setters only stage
 * values in one shared editor, while getters read the committed preferences, so a new value is not
 * visible to getters until commit runs. Date choices are indices into DateFilterTypes. For Today,
 * This Week and This Month, the stored from and to bounds are recomputed from the clock when a
 * choice is set and each time an instance is built. All Dates and Custom keep whatever bounds were
 * stored.
 */
package com.zennolor.android.apps.mylogs.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.zennolor.android.apps.mylogs.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FilterSettings {
    public static final String ALL_LOGS_TYPES = "All Categories";
    public static final String ALL_LOGS_ITEMS = "All Subcategories";
    public static final String ALL_LOGS = "All Logs";

    /**
     * These are keys within the preferences file. Renaming one leaves earlier saved values
     * unreachable, and the getters then fall back to their defaults.
     */
    private final String PREFERENCES_NAME = "filter_settings";
    private final String DATE_ENABLED = "dateFilter";
    private final String FROM_DATE = "fromDate";
    private final String TO_DATE = "toDate";
    private final String LOGGER_NAME = "loggerName";
    private final String LOG_TYPE_ENABLED = "logItemTypeEnabled";
    private final String LOG_TYPE_NAME = "logItemTypeName";
    private final String LOG_ITEM_ENABLED = "logItemEnabled";
    private final String LOG_ITEM_NAME = "logItemName";
    private final String DATE_ORDERBY = "dateOrderby";
    private final String RATING_SELECTION = "ratingSelection";
    private final String VIEW_SELECTION = "viewSelection";
    private final String SEARCH_TEXT = "searchText";

    /**
     * One editor is created per instance and reused by every setter, so staged changes accumulate
     * until commit or clear writes them.
     */
    private SharedPreferences.Editor m_editor;
    private SharedPreferences m_settings;
    private Context m_context;

    public static final String[] DateFilterTypes =
            {"All Dates", "Today", "This Week", "This Month", "Custom..."};
    /**
     * Indexed by the stored rating selection, so valid selections run from 0 to 9. 0 ("None")
     * means no rating filter.
     */
    public static final String[] RatingFilterTypes =
            {"None", "One", "Two", "Three", "Red Star", "Yellow Star", "Green Star", "Red Sad", "Yellow Mellow", "Green Happy"};

    public enum ViewType { LIST, CALENDAR }

    public FilterSettings(Context context) {
        m_context = context;

        m_settings = m_context.getSharedPreferences(PREFERENCES_NAME, 0);
        m_editor = m_settings.edit();

        // Recomputed and committed on every construction so Today, This Week and This Month
        // follow the current date.
        updateFromAndToDates(getDateFilter());
        commit();
    }

    public void setViewType(ViewType viewType) {
        m_editor.putString(VIEW_SELECTION, viewType.toString());
    }

    public ViewType getViewType() {
        String viewType = m_settings.getString(VIEW_SELECTION, ViewType.LIST.toString());
        // The stored text comes from ViewType.toString, so it is "LIST" or "CALENDAR" and valueOf
        // maps it back. LIST is used when nothing is stored.
        return ViewType.valueOf(viewType);
    }

    public boolean isRatedItemsOnly() {
        return getRatingsFilter() != 0;
    }

    public void setRatingFilter(int selection) {
        m_editor.putInt(RATING_SELECTION, selection);
    }

    public int getRatingsFilter() {
        return m_settings.getInt(RATING_SELECTION, 0);
    }

    public void setSearchText(String searchText) {
        m_editor.putString(SEARCH_TEXT, searchText);
    }

    public String getSearchText() {
        return m_settings.getString(SEARCH_TEXT, "");
    }

    public boolean isSearchEnabled() {
        String searchText = m_settings.getString(SEARCH_TEXT, "");
        return searchText.length() > 0;
    }

    public int getDateFilter() {
        // 0 is All Dates, 1 Today, 2 This Week, 3 This Month and 4 Custom, in the order of
        // DateFilterTypes.
        return m_settings.getInt(DATE_ENABLED, 0);
    }

    public void setDateFilter(int selection) {
        m_editor.putInt(DATE_ENABLED, selection);
        // The selection is staged, not yet readable, so it is passed on.
        updateFromAndToDates(selection);
    }

    public void resetDateFilter() {
        setDateFilter(0);
    }

    public void resetRatingsFilter() {
        setRatingFilter(0);
    }

    public void resetLogItemFilter() {
        setLogItemName(ALL_LOGS_ITEMS);
    }

    public void resetLogTypeFilter() {
        setLogTypeName(ALL_LOGS_TYPES);
        // Resetting the category also resets the subcategory, so after commit both read as their
        // "All" value.
        resetLogItemFilter();
    }

    /**
     * Starts from the committed from and to strings and replaces them only for indices 1 to 3. For
     * 0 and 4 the previous bounds are staged again unchanged, so switching to All Dates or Custom
     * keeps the last bounds. Bounds use the yyyy-MM-dd HH:mm:ss form and cover whole days, from
     * 00:00:00 to 23:59:59.
     */
    private void updateFromAndToDates(int idate) {
        Calendar calendarFromDate = Calendar.getInstance();
        Calendar calendarToDate = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        String fromDate = getFromDate(), toDate = getToDate();

        // set dates to current day
        if (idate == 1) {
            fromDate = formatter.format(calendarFromDate.getTime()) + " 00:00:00";
            toDate = formatter.format(calendarToDate.getTime()) + " 23:59:59";
        }

        // set dates to current week
        if (idate == 2) {
            // The range runs Sunday to Saturday of the current week, also where the locale's
            // weeks start on Monday.
            calendarFromDate.setFirstDayOfWeek(Calendar.SUNDAY);
            calendarToDate.setFirstDayOfWeek(Calendar.SUNDAY);
            // Setting DAY_OF_WEEK moves within the current Sunday-first week. On a Wednesday, from
            // becomes the Sunday three days earlier and to becomes the Saturday three days later.
            // Both calendars keep the current time of day, which the formatter drops.
            calendarFromDate.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
            calendarToDate.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);

            fromDate = formatter.format(calendarFromDate.getTime()) + " 00:00:00";
            toDate = formatter.format(calendarToDate.getTime()) + " 23:59:59";
        }

        // set dates to current month
        if (idate == 3) {
            calendarFromDate.set(Calendar.DAY_OF_MONTH, 1);

            // getActualMaximum gives the length of the current month, so in a 30-day month the to
            // bound is day 30, and in a leap-year February it is day 29.
            int lastDate = calendarToDate.getActualMaximum(Calendar.DAY_OF_MONTH);
            calendarToDate.set(Calendar.DAY_OF_MONTH, lastDate);

            fromDate = formatter.format(calendarFromDate.getTime()) + " 00:00:00";
            toDate = formatter.format(calendarToDate.getTime()) + " 23:59:59";
        }

        // These only stage the values. Callers see the new bounds after commit, which the
        // constructor performs itself.
        setFromDate(fromDate);
        setToDate(toDate);
    }

    public boolean isDateRangeCustom() {
        // DateFilterTypes has five entries, so this tests for index 4, "Custom...".
        return getDateFilter() == DateFilterTypes.length - 1;
    }

    public boolean isDateRange() {
        return getDateFilter() > 0;
    }

    public boolean isDateFilterToday() {
        return getDateFilter() == 1;
    }

    public boolean isDateFilterMonth() {
        return getDateFilter() == 3;
    }

    /**
     * Returns "All Dates" for index 0 and a formatted range for Custom. For Today, This Week and
     * This Month it returns null, which callers must handle.
     */
    public String getDateRangeToString() {
        String sdate = null;

        int idate = getDateFilter();

        if (idate == 0)
            sdate = "All Dates";

        DateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormat viewDateFormat = new SimpleDateFormat("EEE MMM, d yyyy");

        // date range
        if (isDateRangeCustom()) {
            try {
                Date fromDate = dbDateFormat.parse(getFromDate());
                Date toDate = dbDateFormat.parse(getToDate());
                sdate = viewDateFormat.format(fromDate) + "  -  " + viewDateFormat.format(toDate);
            } catch (ParseException e) {
                // When the stored bounds do not parse, their first ten characters, the yyyy-MM-dd
                // part, are shown instead.
                sdate = getFromDate().substring(0, 10) + "  -  " + getToDate().substring(0, 10);
            }
        }

        return sdate;
    }

    public boolean isLogEnabled() {
        // Any stored name starting with "All" turns that filter off. This covers ALL_LOGS,
        // ALL_LOGS_TYPES and ALL_LOGS_ITEMS.
        return !getLogName().startsWith("All");
    }

    public boolean isLogTypeEnabled() {
        return !getLogTypeName().startsWith("All");
    }

    public boolean isLogItemEnabled() {
        return !getLogItemName().startsWith("All");
    }

    public void setLogTypeEnabled(boolean enabled) {
        m_editor.putBoolean(LOG_TYPE_ENABLED, enabled);
    }

    public void setLogItemEnabled(boolean enabled) {
        m_editor.putBoolean(LOG_ITEM_ENABLED, enabled);
    }

    public String getLogName() {
        String defaultName = m_context.getResources().getString(R.string.default_log_id);
        return m_settings.getString(LOGGER_NAME, defaultName);
    }

    public void setLogName(String name) {
        m_editor.putString(LOGGER_NAME, name);
    }

    public String getLogTypeName() {
        return m_settings.getString(LOG_TYPE_NAME, ALL_LOGS_TYPES);
    }

    public void setLogTypeName(String name) {
        m_editor.putString(LOG_TYPE_NAME, name);
    }

    public String getLogItemName() {
        return m_settings.getString(LOG_ITEM_NAME, ALL_LOGS_ITEMS);
    }

    public void setLogItemName(String name) {
        m_editor.putString(LOG_ITEM_NAME, name);
    }

    public String getFromDate() {
        return m_settings.getString(FROM_DATE, "");
    }

    public void setFromDate(String fromDate) {
        m_editor.putString(FROM_DATE, fromDate);
    }

    public String getToDate() {
        return m_settings.getString(TO_DATE, "");
    }

    public void setToDate(String toDate) {
        m_editor.putString(TO_DATE, toDate);
    }

    public String getDateOrderBy() {
        return m_settings.getString(DATE_ORDERBY, "DESC");
    }

    public void setDateOrderBy(String orderby) {
        m_editor.putString(DATE_ORDERBY, orderby);
    }

    public void setDateOrderDescending() {
        setDateOrderBy("DESC");
    }

    public void setDateOrderAscending() {
        setDateOrderBy("ASC");
    }

    public void clear() {
        // Removes every key in the file, including view type, sort order and date bounds, and
        // commits. All getters then return their defaults.
        m_editor.clear();
        commit();
    }

    public void commit() {
        m_editor.commit();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Log:  " + getLogName()  + "\n");
        sb.append("Type:  " + getLogTypeName() + "\n");
        sb.append("Item:  " + getLogItemName() + "\n");

        if (isSearchEnabled()) {
            sb.append("Search: " + getSearchText() + "\n");
        }

        // The stored rating indexes RatingFilterTypes directly, so it must lie between 0 and 9.
        sb.append("Rating:  " + RatingFilterTypes[getRatingsFilter()] + "\n");

        // The test is index > 0, so Today, This Week and This Month also print From and To lines.
        // If either bound fails to parse, both lines are left out without notice.
        if (!isDateRange()) {
            sb.append("Date:  All Dates" + "\n");
        } else {
            DateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            DateFormat dmyFormat = new SimpleDateFormat("dd-MMM-yy");
            try {
                Date dateFrom = dbDateFormat.parse(getFromDate());
                Date dateTo = dbDateFormat.parse(getToDate());
                sb.append("From:  " + dmyFormat.format(dateFrom) + "\n");
                sb.append("To:  " + dmyFormat.format(dateTo) + "\n");
            } catch (ParseException e) {
            }
        }

        return sb.toString();
    }
}
