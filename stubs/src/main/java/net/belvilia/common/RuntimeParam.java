package net.belvilia.common;

/**
 * Stand-in for the outside class net.belvilia.common.RuntimeParam, which none of the four parts
 * holds. montblanc's Opts.toRuntimeParam() only creates it; nothing else is called.
 */
public class RuntimeParam {
    public RuntimeParam() {
    }
}
