// Stand-in for the IDE's API.
package com.intellij.openapi.util;

public class TextRange {
  private final int start, end;

  /**
   * The IDE's TextRange rejects a start below zero or past the end; this stub accepts any pair.
   */
  public TextRange(int start, int end) {
    this.start = start;
    this.end = end;
  }

  public static TextRange create(int start, int end) {
    return new TextRange(start, end);
  }

  public int getStartOffset() {
    return start;
  }

  public int getEndOffset() {
    return end;
  }

  public TextRange shiftRight(int delta) {
    return new TextRange(start + delta, end + delta);
  }

  public String substring(String text) {
    return text.substring(start, end);
  }
}
