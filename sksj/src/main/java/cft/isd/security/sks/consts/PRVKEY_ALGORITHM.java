/*
 * Numbers private key algorithms with integer ids and resolves an id back to its constant through
 * a static map built once.
 */
package cft.isd.security.sks.consts;

import java.util.HashMap;
import java.util.Map;

public enum PRVKEY_ALGORITHM {
    UNKNOWN(0),
    GOST2001(1),
    GOST2012_32(2),
    GOST2012_64(3);


    PRVKEY_ALGORITHM(int id){
        this.id = id;
    }

    private int id;

    public int getId(){
        return id;
    }

    public static PRVKEY_ALGORITHM getInstance(int id){
        // Unknown ids such as 5 throw IllegalArgumentException rather than returning UNKNOWN.
        if (!idTypeMap.containsKey(id))
            throw new IllegalArgumentException(String.format("There are no registered algorithm with such id: %d", id));
        return idTypeMap.get(id);
    }
    private static Map<Integer, PRVKEY_ALGORITHM> idTypeMap = new HashMap<>();

    static{
        // This block must follow the map initializer above, which runs after the enum constants
        // exist, so values() is complete here.
        for (PRVKEY_ALGORITHM e:values()){
            idTypeMap.put(e.getId(), e);
        }
    }
}
