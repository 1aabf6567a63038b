/*
 * Checked exception that carries only a message string.
 */
package com.velmerio.sport.Model;

public class ToastException extends Exception {
	private static final long serialVersionUID = -3993923902106162004L;

	public ToastException(String detailMessage) {
		super(detailMessage);
	}
}
