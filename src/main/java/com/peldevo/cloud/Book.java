package com.peldevo.cloud;

/**
 * A {@code Book} represents an abstract book stored in the cloud.
 */
public abstract class Book {

  private String uuid;
  private String distributor;
  private String resource;
  private long dateModified;
  private String selfLink;
  private BookMetadata metadata;

  /** Constructs a {@code Book} with default null values. */
  protected Book() {
    // dateModified defaults to -1 and metadata to a fresh empty BookMetadata, so getMetadata is
    // non-null after this constructor.
    this(null, null, null, -1, null, new BookMetadata());
  }

  /** Constructs a {@code Book} with explicit values. */
  protected Book(String UUID, String distributor, String resource, long dateModified, String selfLink, BookMetadata metadata) {
    // All values go through the public setters, so an overriding subclass setter runs during
    // construction.
    setUUID(UUID);
    setDistributor(distributor);
    setResource(resource);
    setDateModified(dateModified);
    setSelfLink(selfLink);
    setMetadata(metadata);
  }

  /** Gets the UUID of the {@code Book} */
  public String getUUID() {
    return uuid;
  }

  /** Sets the UUID of the {@code Book} */
  public void setUUID(String uuid) {
    this.uuid = uuid;
  }

  /** Gets the distributor of the {@code Book} */
  public String getDistributor() {
    return distributor;
  }

  /** Sets the distributor of the {@code Book} */
  public void setDistributor(String distributor){
    this.distributor = distributor;
  }

  /** Gets the resource of the {@code Book} */
  public String getResource() {
    return resource;
  }

  /** Sets the resource of the {@code Book} */
  public void setResource(String resource) {
    this.resource = resource;
  }

  /** Gets the date which the {@code Book} was modified */
  public long getDateModified() {
    return dateModified;
  }

  /** Sets the date which the {@code Book} was modified */
  public void setDateModified(long modificationDate) {
    this.dateModified = modificationDate;
  }

  /** Gets the self-link to the {@code Book} resource on the cloud */
  public String getSelfLink() {
    return selfLink;
  }

  /** Sets the self-link to the {@code Book} resource on the cloud */
  public void setSelfLink(String selfLink) {
    this.selfLink = selfLink;
  }

  /** Gets the {@link BookMetadata} object that describes the {@code Book} */
  public BookMetadata getMetadata() {
    return metadata;
  }

  /** Sets the {@link BookMetadata} object that describes the {@code Book} */
  public void setMetadata(BookMetadata metadata) {
    this.metadata = metadata;
  }
}
