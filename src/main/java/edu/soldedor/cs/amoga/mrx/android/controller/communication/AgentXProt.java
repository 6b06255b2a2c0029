/*
 * Short JSON keys for an action's type, identifier and parameter object.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.communication;

public interface AgentXProt {
    String TYPE         = "t";      //Action type
    String ACTION_ID    = "i";      //Action identifier
    String PARAMETERS   = "p";
}
