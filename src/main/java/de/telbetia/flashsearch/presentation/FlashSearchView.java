/*
 * Empty afterburner view; the framework pairs it with FlashSearchPresenter by name.
 */
package de.telbetia.flashsearch.presentation;

import com.airhacks.afterburner.views.FXMLView;

public class FlashSearchView extends FXMLView {
}
