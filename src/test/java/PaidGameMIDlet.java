import javax.microedition.rms.RecordStore;

/**
 * Test-only start: marks the suite paid by writing "Success" into "Reg", as a finished purchase
 * does, then starts as GameMIDlet.
 */
public class PaidGameMIDlet extends GameMIDlet {
    public void startApp() {
        try {
            RecordStore store = RecordStore.openRecordStore("Reg", true);
            byte[] paid = "Success".getBytes();
            store.addRecord(paid, 0, paid.length);
            store.closeRecordStore();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        super.startApp();
    }
}
