package patrons;

/**
 * The patron's data as the platform sends it, kept in the preferences as JSON.
 */
public class PatronsResponse {
}
