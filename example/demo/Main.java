package demo;

public class Main {
	private int count;

	public int add(int n) {
		count += n;
		return count;
	}

	public static void main(String[] args) {
		Main m = new Main();
		m.add(2);
		System.out.println("count = " + m.add(3));
	}
}
