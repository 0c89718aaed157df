/*
 * Declares an empty class with no fields or methods.
 */
package com.jalvitro.negocio.tareas;

public class ConcentracionesTask {
    
}
