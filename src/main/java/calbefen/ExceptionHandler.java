package calbefen;

/**
Handles exceptions that occur on the animation thread.
*/
public interface ExceptionHandler
{
    /**
    Handles a Throwable error/exception that occured on the animation thread.
    
    @param throwable contains information pertaining to the exception
    */
    public void exceptionOccurred(Throwable throwable);
}
