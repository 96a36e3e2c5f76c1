/*
 * Immutable holder for a name and its value string.
 */
package unnamed;

public final class StringPair{
	public final String name;
	public final String value;
	
	public StringPair(String name,String value){
		this.name=name;
		this.value=value;
	}
}
