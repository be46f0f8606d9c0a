/*
 * Defines the four kinds of user account the program distinguishes.
 */
package mx.com.melmenia.monitordetaxis;

enum UserType { ROOT, ADMIN, CONCESIONARIO, TAXISTA }
