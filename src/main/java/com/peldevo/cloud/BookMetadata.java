/*
 * A mutable bean of seven strings, one per metadata element, each with a getter and setter and no
 * validation. A new instance has every field null. LibraryActivity fills one in when it uploads a
 * device book: it takes the instance from FulfilledBook.getMetadata and copies the books table's
 * dc_ columns into it in the same order.
 */
package com.peldevo.cloud;

/**
 * The Dublin Core metadata of a {@link Book} stored in the cloud; every field may be null.
 */
public class BookMetadata {
  private String title;
  private String creator;
  private String publisher;
  private String description;
  private String language;
  /**
   * LibraryActivity fills this from dc_format, which holds an RMBook.RMMimeTypes string or
   * "audio".
   */
  private String format;
  private String identifier;

  public BookMetadata() {
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getCreator() {
    return creator;
  }

  public void setCreator(String creator) {
    this.creator = creator;
  }

  public String getPublisher() {
    return publisher;
  }

  public void setPublisher(String publisher) {
    this.publisher = publisher;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public String getIdentifier() {
    return identifier;
  }

  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }
}
