/*
 * Contract for turning a word into the dictionary Terms that match it.
 */
package com.peldevo.dictionaryfragment.lib;

import java.util.List;

public interface Glossary {
  public List<Term> define(String anyString);
}
