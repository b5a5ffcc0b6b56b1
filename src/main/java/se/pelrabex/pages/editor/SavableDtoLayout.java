/*
 * Declares a single no-argument saveData method that implementing layouts provide.
 */
package se.pelrabex.pages.editor;

public interface SavableDtoLayout {
  void saveData();
}
