/**
 * A runnable task that carries a label.
 */
public interface LabelledTask {

    /**
     * Execute this LabelledTask.
     */
    public void run();

    /**
     * @return the label for this LabelledTask.
     */
    public String getLabel();
}
