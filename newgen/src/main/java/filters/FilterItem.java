package filters;

/**
 * A search filter the user applied, kept in the preferences as JSON.
 */
public class FilterItem {
}
