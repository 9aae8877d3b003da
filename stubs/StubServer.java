/*
 * A stand-in for the project's servers (not part of the MIDlets): the map and Browser HTTP server with
 * mail under /mail/ (8089), the Mail.Ru Agent server (2041) and the ICQ server (5190), on 127.0.0.1.
 * Run from the project's folder (it reads stubs/data and stubs/www):
 *   javac -d target/stubs stubs/*.java && java -cp target/stubs StubServer
 */
public final class StubServer {
    public static void main(String[] args) throws Exception {
        HttpStub.start(8089);
        AgentStub.start(2041);
        IcqStub.start(5190);
        System.out.println("StubServer: http 8089, agent 2041, icq 5190 on 127.0.0.1");
    }
}
