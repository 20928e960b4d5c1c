/*
 * Holds a single patient id; data-class equality and copy consider only pacient_id, never the
 * inherited session.
 */
package ru.norvolin.medi.prod.network.apiBody

data class JournalBody (
	var pacient_id: Int
) : SessionBody()
