package ym;

/**
 * A record as the catalogue API returns it; the Record model reads its parcelled parts with this
 * class's loader.
 */
public class RecordResponse {
}
