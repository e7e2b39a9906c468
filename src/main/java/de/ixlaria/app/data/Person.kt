/*
 * Pairs a user ID with a nickname.
 */
package de.ixlaria.app.data

data class Person(val uid: String, val nickname: String)
