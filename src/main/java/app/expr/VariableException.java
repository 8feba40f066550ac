/*
 * Checked exception carrying the Variable whose value binding failed, with a message and cause.
 */
package app.expr;

public class VariableException extends Exception {

    public final Variable variable;

    public VariableException(Variable variable, String msg, Exception src) {
        super(msg, src);
        this.variable = variable;
    }
    
    
    

}
