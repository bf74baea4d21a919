/*
 * Declares three service types, DEV, STAGE and PROCUCT, with no fields or behavior.
 */
package jp.brabemex.android.estarap1.base.paid.model;

public enum EstarServiceType {
	DEV,
	STAGE,
	PROCUCT
}
