package tutors;

/**
 * A tutor of the patron, kept in the preferences as JSON.
 */
public class Tutor {
}
