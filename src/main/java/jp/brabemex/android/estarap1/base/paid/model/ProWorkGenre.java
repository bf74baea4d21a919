/*
 * Declares three pro-work genres, NOVEL, HOWTO and OTHER, with no fields.
 */
package jp.brabemex.android.estarap1.base.paid.model;

/**
 * PRO作品 Genre
 */
public enum ProWorkGenre {
	NOVEL,
	HOWTO,
	OTHER
}
