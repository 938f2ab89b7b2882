/*
 * Node kinds of the Leaf tree with their one-byte serialization flags 0 to 5, mapped in both
 * directions. An unknown flag reads as NULL, and -1 stays free to act as the container end marker.
 */
package jp.co.evnonix.leaf;

public enum LeafType {
    NULL, STRING, NUMBER, BOOLEAN, ARRAY, HASH;
    
    int serializerFlag() {
        switch (this) {
            case NULL:    { return 0; }
            case STRING:  { return 1; }
            case NUMBER:  { return 2; }
            case BOOLEAN: { return 3; }
            case ARRAY:   { return 4; }
            case HASH:    { return 5; }
        }
        // Not reached for the six constants; a return is needed because the switch has no default.
        return 0;
    }
    
    static LeafType serializerFlag(int flag) {
        switch (flag) {
            case 0: { return LeafType.NULL;    }
            case 1: { return LeafType.STRING;  }
            case 2: { return LeafType.NUMBER;  }
            case 3: { return LeafType.BOOLEAN; }
            case 4: { return LeafType.ARRAY;   }
            case 5: { return LeafType.HASH;    }
        }
        return LeafType.NULL;
    }
}
