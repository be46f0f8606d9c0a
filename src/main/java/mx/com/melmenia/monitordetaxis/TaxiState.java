/*
 * States a taxi record can be in; new taxis start ACTIVADO.
 */
package mx.com.melmenia.monitordetaxis;

enum TaxiState { ELIMINADO, ACTIVADO, DESACTIVADO, APAGADO }
