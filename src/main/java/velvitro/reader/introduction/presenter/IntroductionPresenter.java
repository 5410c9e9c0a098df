/*
 * Once the view exists, reads the introduction page from the stored configuration and pushes its
 * texts, image and link into IntroductionView. It then records the page and, last, starts the
 * view's auto-close with the page's seconds.
 */
package velvitro.reader.introduction.presenter;

import app.prefs.AppPreferences;

import velvitro.reader.introduction.view.IntroductionView;
import velvitro.reader.main.model.network.response.ConfigurationResponse;

/**
 * Fills the introduction screen from the library configuration's introduction page, and keeps
 * that page as the one last shown.
 */
public class IntroductionPresenter {

    private final IntroductionView view;

    public IntroductionPresenter(IntroductionView view) {
        this.view = view;
    }

    public void onViewCreated() {
        AppPreferences preferences = AppPreferences.getInstance();
        ConfigurationResponse.AppIntroPageConf page = preferences.getConfigurationResponse().getAppIntroPageConf();
        // Without a page the screen stays empty until its close button is tapped.
        if (page == null) return;
        view.setHeader(page.getTitle());
        view.setDescription(page.getDescription());
        view.loadImage(page.getImageUrl());
        view.setLinkText(page.getLinkText());
        view.setLinkUrl(page.getLinkUrl());
        // Stored as shown, so AppPreferences.shouldShowAppIntro does not offer the same page again.
        preferences.setAppIntroPageConf(page);
        // Called after the page was stored; the seconds come straight from the configuration, 0
        // when the JSON gave none.
        view.autoClose(page.getAutoCloseSeconds());
    }
}
