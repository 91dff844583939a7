/*
 * Declares an empty public class with no fields or methods.
 */
package co.dalrizo.placeholder;

public class EmptyHolder { }
