/*
 * A plain holder with public mutable fields and no logic.
 */
package model;

import java.util.List;

/**
 * A named group of metadata values of a record as the API returns it.
 */
public class MetadataDto {

    public String name;
    public List<MetadataValueDto> values;
}
