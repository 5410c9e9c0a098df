package com.peldevo.cloud;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code ContentType} enumerates all known files types available to the {@link CloudService}.
 *
 * Each {@code ContentType} describes the mapping between the Internet MIME type and file extension.
 */
public enum ContentType {
  JPEG("image/jpeg", "jpg"),
  GIF("image/gif", "gif"),
  PNG("image/png", "png"),

  EPUB("application/epub+zip", "epub"),
  PDF("application/pdf", "pdf"),
  ACSM("application/vnd.adobe.adept+xml", "acsm"),

  /**
   * JSON is used only where an operation names it; each constant pairs one MIME type with one
   * extension.
   */
  JSON("application/json", "json");

  private final String mime;
  private final String fileExtension;

  /**
   * Constructs a {@code ContentType} with the given values.
   * @param mime The MIME-type described by the enum value.
   * @param fileExtension The file extension used for the MIME type.
   */
  private ContentType(String mime, String fileExtension) {
    this.mime = mime;
    this.fileExtension = fileExtension;
  }

  /**
   * Returns the MIME type for {@code this} {@code ContentType}.
   * @return The MIME type for {@code this} type ( e.g. {@code "image/jpeg"} ).
   */
  public String mime() {
    return mime;
  }

  /**
   * Returns the file extension for {@code this} {@code ContentType}.
   * @return The file extension for {@code this} type ( e.g. {@code "jpg"} ).
   */
  public String fileExtension() {
    return fileExtension;
  }

  /**
   * Lists the MIME types for the provided list of {@code ContentType}s.
   * @param contentTypes A list of types to convert
   * @return A list of MIME types
   */
  public static List<String> listMimes(List<ContentType> contentTypes) {
    List<String> result = new ArrayList<String>();

    // Keeps input order and duplicates, e.g. [PNG, PNG] gives ["image/png", "image/png"]; a null
    // list throws.
    for (ContentType ct : contentTypes) {
      result.add(ct.mime);
    }

    return result;
  }

  /**
   * Lists the file extensions for the provided list of {@code ContentType}s.
   * @param contentTypes A list of types to convert
   * @return A list of file extensions
   */
  public static List<String> listFileExtensions(List<ContentType> contentTypes) {
    List<String> result = new ArrayList<String>();

    // Keeps input order and duplicates, e.g. [JPEG, PDF] gives ["jpg", "pdf"].
    for (ContentType ct : contentTypes) {
      result.add(ct.fileExtension);
    }

    return result;
  }
}
