/*
 * Uploads one annotation through CloudService. When the binding connects, the annotation object
 * goes to the binder through stageAnnotation, and only the integer ID it returns travels in the
 * intent, as a string, beside the host, port, token, secret, the annotation's cloud URL path and
 * the book annotation URL. Overwriting is always allowed for this upload. Any receptor is
 * registered for its own numeric ID, then the service is started and the binding released.
 */
package com.peldevo.cloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class UploadAnnotationOperation
extends RestrictedCloudOperation
implements ServiceConnection {
  private Annotation annotation;
  private String annotationID;
  private String bookAnnotationURL;
  
  /**
   * This form leaves context and receptor null, yet onServiceConnected builds its intent from
   * context.
   */
  public UploadAnnotationOperation(Annotation annotation, String bookAnnotationURL) {
    this(null, null, annotation, bookAnnotationURL);
  }
  
  public UploadAnnotationOperation(Context context, CloudReceptor receptor,
      Annotation annotation, String bookAnnotationURL) {
    super(context, receptor);
    
    setAnnotation(annotation);
    setBookAnnotationURL(bookAnnotationURL);
  }
  
  public void setAnnotation(Annotation annotation) {
    this.annotation = annotation;
  }
  
  public Annotation getAnnotation() {
    return this.annotation;
  }
  
  /**
   * Set from the staging result inside onServiceConnected, so anything set earlier is replaced
   * there.
   */
  public void setAnnotationID(String annotationID) {
    this.annotationID = annotationID;
  }
  
  public void setBookAnnotationURL(String bookAnnotationURL) {
    this.bookAnnotationURL = bookAnnotationURL;
  }
  
  public String getBookAnnotationURL() {
    return this.bookAnnotationURL;
  }
  
  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    CloudService.Binder binder = (CloudService.Binder)service;

    Intent uploadAnnotation = new Intent(context, CloudService.class);
    uploadAnnotation.setAction("com.peldevo.cloud.ActionPostAnnotation");
    uploadAnnotation.putExtra("StoprHost", stoprHost);
    uploadAnnotation.putExtra("StoprPort", stoprPort);
    uploadAnnotation.putExtra("StoprToken", stoprToken);
    uploadAnnotation.putExtra("StoprSecret", stoprSecret);
    // annotation has to be set by now; a null annotation throws at this call.
    uploadAnnotation.putExtra("UrlPath", annotation.getCloudURL());
    // Staging the annotation yields the ID that is put into the intent below.
    setAnnotationID(Integer.toString(binder.stageAnnotation(annotation)));
    uploadAnnotation.putExtra("AnnotationID", annotationID);
    uploadAnnotation.putExtra("AllowOverwrite", true);
    uploadAnnotation.putExtra("bookAnnotationURL", bookAnnotationURL);
    if (receptor != null) {
      int ID = binder.registerCloudReceptor(receptor);
      uploadAnnotation.putExtra("ReceptorID", ID);
    }

    context.startService(uploadAnnotation);
    // Unbinding right after startService releases the connection while the started service goes on
    // with the upload.
    context.unbindService(this);
  }
}
