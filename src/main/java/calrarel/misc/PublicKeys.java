package calrarel.misc;

/**
 * A screen whose keys the runtime hands on: {@link calrarel.CalraRel#globalKeyPressed} and the
 * other global key methods call these after the runtime has seen the key.
 */
public interface PublicKeys {
    void __keyPressed(int keyCode);

    void __keyRepeated(int keyCode);

    void __keyReleased(int keyCode);
}
