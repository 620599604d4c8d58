// Stand-in for the IDE's API.
package com.intellij.util.messages;

public class Topic<L> {
}
