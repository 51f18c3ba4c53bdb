/*
 * Empty abstract base type; it declares no members or behavior.
 */
package com.selsatec.chat.logic.chat_root.face;

public abstract class FaceBase {
}
