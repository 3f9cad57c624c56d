/*
 * Runs work in a BdSwingxWorker through three layered overloads. A Callable is wrapped as a
 * non-cancelable Progressable that ignores progress, and a Progressable is wrapped as a
 * Computation with no-op completion and cancel callbacks. The Computation drives the worker, whose
 * finishUp passes either the result or the cancellation back to it.
 */
package legacy.bd.ui.util;

import java.util.concurrent.Callable;

import legacy.bd.framework.ProgressDone;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.UIClient;
import legacy.bd.util.UserInputException;

public class WorkerUtil {

    public static <T> void run(final Callable<T> callable){
        run(new Progressable<T>(){
            public T run(ProgressDone p) throws Exception {
                return callable.call();
            }

            public boolean isCancelable() {
                return false;
            }            
        });
    }

    public static <T> void run(final Progressable<T> callable){
        run(new Computation<T>(){

            public void finishUp(T t) {
                return;
            }
            public void computationCanceled(){
                return;
            }

            public T run(ProgressDone p) throws Exception {
                return callable.run(p);
            }

            public boolean isCancelable() {
                return callable.isCancelable();
            }

        });
    }


    public static <T> void run(final Computation<T> computation){
        BdSwingxWorker<T,Object> worker = new BdSwingxWorker<T,Object>(){
            private Exception ex;

            // A UserInputException is shown as a message and yields a null result; other checked
            // exceptions are wrapped in RuntimeException, and runtime exceptions pass through
            // unchanged.
            protected T compute(ProgressDone progress) {
                try{
                    return computation.run(progress);
                }catch(UserInputException e){
                    UIClient.getInstance().displayMessage(e.getMessage());
                    return null;
                }catch(RuntimeException e){
                    throw e;
                }catch(Exception e){
                    throw new RuntimeException(e);
                }
            }

            // The cancel flag selects the callback; otherwise the result is fetched with bdGet and
            // handed to the computation's finishUp.
            protected void finishUp(boolean cancelled) {
                if(cancelled){
                    computation.computationCanceled();
                }else{
                    computation.finishUp(bdGet());
                }
            }

            protected void failed() {
                return;
            }
        };
        // The cancelable flag is read once, when the worker starts.
        worker.start(computation.isCancelable());
    }

    public interface Computation<T> extends Progressable<T> {

        public void finishUp(T t);
        public void computationCanceled();
    }


    public interface Progressable<T>{
        public T run(ProgressDone p) throws Exception;
        public boolean isCancelable();
    }

}
