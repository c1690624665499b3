/*
 * Empty abstract base that ReadTimeViewFactory extends; it declares no members.
 */
package com.melneza.litemall.ui.readtask;

public abstract class ReadTimeViewProducer {
}
