/**
 * A small Java program to attach the agent to: it works until it is stopped, or for the seconds given.
 */
public class Demo {
    public static void main(String[] args) throws Exception {
        long seconds = args.length > 0 ? Long.parseLong(args[0]) : Long.MAX_VALUE / 1000;
        long end = System.currentTimeMillis() + seconds * 1000;
        long count = 0;
        while (System.currentTimeMillis() < end) {
            count++;
            Thread.sleep(100);
        }
        System.out.println("demo done after " + count + " rounds");
    }
}
