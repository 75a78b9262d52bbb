import org.junit.Test;

public class LevelsScratchTest {
	@Test
	public void everyLevel() throws Exception {
		GameRun run = GameRun.start();
		run.set("frameTime", 10L);
		run.await(-2, 15, 200);
		run.key(GameRun.LEFT_SOFT);
		run.await(-2, 0, 400);
		StringBuilder report = new StringBuilder();
		for (int area = 0; area < 5; area++) {
			for (int level = 0; level < 10; level++) {
				byte[] sel = (byte[]) run.get("menuSelections");
				sel[2] = (byte) area;
				sel[9] = (byte) level;
				run.set("menuState", (byte) 0);
				run.set("offset", 0);
				run.set("stateCode", -5);
				run.ticks(14);
				run.key(GameRun.FIRE);
				for (int i = 0; i < 50 && run.getInt("stateCode") != -1; i++) run.ticks(1);
				run.display.keyPressed(GameRun.FIRE);
				int t = 0;
				while (t < 1500 && ((Number) run.get("actionState")).intValue() == 0) {
					run.ticks(1);
					t++;
				}
				run.display.keyReleased(GameRun.FIRE);
				report.append(area).append('/').append(level).append(" result=").append(run.get("actionState"))
						.append(" ticks=").append(t).append(" lives=").append(run.get("facing"))
						.append(" card=").append(run.get("checkpointIndex")).append('\n');
				for (int i = 0; i < 200 && run.getInt("stateCode") != -2; i++) {
					run.ticks(1);
				}
				run.set("offset", 0);
			}
		}
		System.err.println(report);
	}
}
