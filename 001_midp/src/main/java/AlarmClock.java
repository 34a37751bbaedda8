/**
 * Makes the watch package's alarm clock MIDlet available as a top-level class, adding no behaviour
 * of its own.
 */
public class AlarmClock extends uk.co.zenleza.midp.watch.AlarmClock {

}
