/*
 * Wraps a BufferedReader with a one-line pushback slot, so the settings parser can peek at a line
 * and return it for the next readLine.
 */
package legacy.bd.io;

import java.io.BufferedReader;
import java.io.IOException;

class PushBackReader {
    BufferedReader in;
    String pushedBack;

    PushBackReader(BufferedReader reader){
        in=reader;
    }

    public String readLine()throws IOException {
        if (pushedBack!=null){
            String result=pushedBack;
            pushedBack=null;
            return result;
        } else {
            return in.readLine();
        }
    }

    /**
     * Only one line may be pending; a second push throws IllegalStateException. Pushing null
     * leaves the slot empty.
     */
    public void pushBack(String s){
        if (pushedBack!=null){
            throw new IllegalStateException();
        }
        pushedBack=s;
    }
};
