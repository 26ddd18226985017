/*
 * Declares an empty SpinnerAdapter class with no members or behaviour.
 */
package co.oblatia.android.adapter

class SpinnerAdapter {}
