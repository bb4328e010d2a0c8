/*
 * Callbacks for a language update, library navigation and an updated-state check.
 */
package com.flipkart.fragments.observers;

public interface HomepageObserver {
  public void languageUpdated();
  public void navigateToLibrary();
  public boolean isUpdated();
}
