/*
 * What the introduction screen offers its presenter: texts, an image and a link to show, and a
 * timed close.
 */
package velvitro.reader.introduction.view;

/**
 * The introduction screen as its presenter fills it.
 */
public interface IntroductionView {

    void setHeader(String headerText);

    void setDescription(String description);

    void loadImage(String url);

    void setLinkText(String linkText);

    void setLinkUrl(String url);

    void autoClose(long seconds);
}
