package events;

/** Asks the open Flutter page to close. */
public class CloseFlutterPageEvent {
}
