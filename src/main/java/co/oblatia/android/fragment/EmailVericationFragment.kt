/*
 * Declares an empty class with no members, constructor parameters or supertype.
 */
package co.oblatia.android.fragment

class EmailVericationFragment
