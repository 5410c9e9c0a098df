/*
 * A name and value pair held in public fields, with no logic.
 */
package model;

/**
 * One metadata value of a record as the API returns it.
 */
public class MetadataValueDto {

    public String name;
    public String value;
}
