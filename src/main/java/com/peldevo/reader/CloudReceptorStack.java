/*
 * Forwards each cloud notification to every registered receptor, so several listeners can share
 * one CloudReceptor slot. Receptors sit in a Vector used as a stack: push appends, pop removes the
 * newest, and each receive method walks a reversed copy so the newest receptor hears the event
 * first. Because delivery walks a copy taken before it starts, a receptor pushed or popped during
 * a notification does not change who receives that notification.
 */
package com.peldevo.reader;

import android.content.Intent;

import com.peldevo.cloud.AccessToken;
import com.peldevo.cloud.Annotation;
import com.peldevo.cloud.CloudError;
import com.peldevo.cloud.CloudReceptor;
import com.peldevo.cloud.ContentType;
import com.peldevo.cloud.FulfilledBook;
import com.peldevo.cloud.ReadingLocation;
import com.peldevo.cloud.RequestToken;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * A CloudReceptor that propagates each notification it receives to every CloudReceptor
 * that has been pushed onto its stack, most recently pushed first.
 */
class CloudReceptorStack implements CloudReceptor {
    /**
     * The oldest receptor is at index 0 and the newest at the end.
     */
    private Vector<CloudReceptor> receptors = new Vector<CloudReceptor>();

    public CloudReceptorStack() {}

    public void push(CloudReceptor receptor) {
        // Null receptors are ignored, so delivery never meets a null entry; the same receptor can
        // be pushed twice and then hears each event twice.
        if (receptor != null) {
            receptors.add(receptor);
        }
    }

    /**
     * Returns the most recently pushed receptor, or null when the stack is empty.
     */
    public CloudReceptor pop() {
        CloudReceptor poped = null;
        if (!receptors.isEmpty()) {
            poped = receptors.remove(receptors.size() - 1);
        }

        return poped;
    }

    /**
     * Builds a new reversed Vector on each call; after pushes of A, B and C it yields C, B, A.
     */
    private Iterator<CloudReceptor> iterator() {
        Vector<CloudReceptor> v = new Vector<CloudReceptor>();
        for (int i = (receptors.size() - 1); i >= 0; i-- ) {
            v.add(receptors.get(i));
        }
        return v.iterator();
    }

    @Override
    public void receiveError(CloudError error, Intent continuation) {
        // Each receptor is called in turn; an exception thrown by one stops delivery to the
        // receptors after it.
        Iterator<CloudReceptor> i = iterator();
        while (i.hasNext()) {
            i.next().receiveError(error, continuation);
        }
    }

    @Override
    public void receiveFulfilledBooks(List<FulfilledBook> books) {
        Iterator<CloudReceptor> i = iterator();
        while (i.hasNext()) {
            i.next().receiveFulfilledBooks(books);
        }
    }

    @Override
    public void receiveThumbnail(String bookUUID, ContentType type, InputStream stream) {
        // Every receptor gets the same InputStream instance, so bytes read by one receptor are no
        // longer there for the next.
        Iterator<CloudReceptor> i = iterator();
        while (i.hasNext()) {
            i.next().receiveThumbnail(bookUUID, type, stream);
        }
    }

    @Override
    public void receiveFulfillmentToken(String bookID, ContentType type, InputStream token) {
        Iterator<CloudReceptor> i = iterator();
        while (i.hasNext()) {
            i.next().receiveFulfillmentToken(bookID, type, token);
        }
    }

    @Override
    public void receiveRequestToken(String userUUID, RequestToken requestToken) {
        Iterator<CloudReceptor> i = iterator();
        while (i.hasNext()) {
            i.next().receiveRequestToken(userUUID, requestToken);
        }
    }

    @Override
    public void receiveAccessToken(String userUUID, AccessToken accessToken) {
        Iterator<CloudReceptor> i = iterator();
        while (i.hasNext()) {
            i.next().receiveAccessToken(userUUID, accessToken);
        }
    }

    @Override
    public void receiveUploadBookResult(String userUUID, FulfilledBook fulfilledBook) {
        Iterator<CloudReceptor> i = iterator();
        while (i.hasNext()) {
            i.next().receiveUploadBookResult(userUUID, fulfilledBook);
        }
    }

    @Override
    public void receiveUploadLocationResult(String userUUID, ReadingLocation readingLocation) {
        Iterator<CloudReceptor> i = iterator();
        while (i.hasNext()) {
            i.next().receiveUploadLocationResult(userUUID, readingLocation);
        }
    }

    @Override
    public void receiveLocations(String userUUID, List<ReadingLocation> readingLocations) {
        Iterator<CloudReceptor> i = iterator();
        while (i.hasNext()) {
            i.next().receiveLocations(userUUID, readingLocations);
        }
    }

    @Override
    public void receiveAnnotations(String userUUID, List<Annotation> annotations) {
        Iterator<CloudReceptor> i = iterator();
        while (i.hasNext()) {
            i.next().receiveAnnotations(userUUID, annotations);
        }
    }

    @Override
    public void receiveAnnotation(String bookUUID, Annotation annotation) {
        Iterator<CloudReceptor> i = iterator();
        while (i.hasNext()) {
            i.next().receiveAnnotation(bookUUID, annotation);
        }
    }

    @Override
    public void receiveUploadAnnotationResult(String bookUUID, Annotation annotation) {
        Iterator<CloudReceptor> i = iterator();
        while (i.hasNext()) {
            i.next().receiveUploadAnnotationResult(bookUUID, annotation);
        }
    }

}
