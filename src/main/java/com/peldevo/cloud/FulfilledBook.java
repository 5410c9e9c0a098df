/*
 * Holds a book together with the per-user details and the links needed to fetch its thumbnail,
 * media, reading locations, fulfillment token and annotations. Every value is a plain field
 * reached through getters and setters. The reading-locations list is the only member with special
 * handling: it starts empty and is copied on assignment.
 */
package com.peldevo.cloud;

import java.util.ArrayList;
import java.util.List;

public class FulfilledBook extends Book {

    private String userUUID;
    private String fulfillment;
    private String transaction;
    /**
     * Never null after construction unless a subclass replaces it, because the constructor creates
     * an empty list and the setter makes a new list.
     */
    private List<ReadingLocation> readingLocations;
    private String thumbnailLink;
    private String mediaLink;
    private String readingLocationsLink;
    private String fulfillmentTokenLink;
    private String annotationsLink;
    
    /**
     * The link and id fields end up null whether or not they are named here, since unset object
     * fields default to null; only the reading-locations list gets a real value.
     */
    public FulfilledBook() {
        super();
        setUserUUID(null);
        setFulfillment(null);
        setTransaction(null);
        readingLocations = new ArrayList<ReadingLocation>();
        setThumbnailLink(null);
        setReadingLocationsLink(null);
        setAnnotationsLink(null);
    }
    
    public String getUserUUID() {
        return userUUID;
    }
    
    public void setUserUUID(String userUUID) {
        this.userUUID = userUUID;
    }

    public String getFulfillment() {
        return fulfillment;
    }

    public void setFulfillment(String fulfillment) {
        this.fulfillment = fulfillment;
    }

    public String getTransaction() {
        return transaction;
    }
    
    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }

    /**
     * Returns the stored list itself, so adding to or removing from it changes this book.
     */
    public List<ReadingLocation> getReadingLocations() {
        return readingLocations;
    }
    
    /**
     * Copies the given elements into a new list, so later changes to the caller's list do not
     * reach this book; passing null throws a NullPointerException from the ArrayList constructor.
     */
    public void setReadingLocations(List<ReadingLocation> readingLocations) {
        this.readingLocations = new ArrayList<ReadingLocation>(readingLocations);
    }

    public String getThumbnailLink() {
        return thumbnailLink;
    }

    public void setThumbnailLink(String thumbnailLink) {
        this.thumbnailLink = thumbnailLink;
    }

    public String getMediaLink() {
        return mediaLink;
    }

    public void setMediaLink(String mediaLink) {
        this.mediaLink = mediaLink;
    }

    public String getReadingLocationsLink() {
        return readingLocationsLink;
    }

    public void setReadingLocationsLink(String readingLocationsLink) {
        this.readingLocationsLink = readingLocationsLink;
    }

    public String getFulfillmentTokenLink() {
        return fulfillmentTokenLink;
    }

    public void setFulfillmentTokenLink(String fulfillmentTokenLink) {
        this.fulfillmentTokenLink = fulfillmentTokenLink;
    }

    public String getAnnotationsLink() {
        return annotationsLink;
    }

    public void setAnnotationsLink(String annotationsLink) {
        this.annotationsLink = annotationsLink;
    }
}
