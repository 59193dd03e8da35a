/*
 * Hands out server paths one at a time. A cursor made of a block index and an index within the
 * block walks the blocks in list order, and CompletePushedList rewinds it so the servers can be
 * tried again from the start.
 */
package com.calnotro.ddsw;

import java.util.ArrayList;

/** The download servers, in blocks of equal Priority kept in ascending Priority; tried block by block, each block's servers in the order they were added. */
public final class ServerPrioritySystem
{
	public final ArrayList<FServerBlock> ServerBlocks = new ArrayList<FServerBlock>();

	private int NextBlock;
	private int NextServer;

	public final class FServerList
	{
		public final String Path;

		public FServerList(final String InPath)
		{
			Path = InPath;
		}
	}

	public final class FServerBlock
	{
		public final int Priority;
		public final ArrayList<FServerList> ServerLists = new ArrayList<FServerList>();

		public FServerBlock(final String InPath, final int InPriority)
		{
			Priority = InPriority;
			ServerLists.add( new FServerList( InPath ) );
		}
	}

	/** The servers are all pushed: start again from the first one. */
	public final void CompletePushedList()
	{
		NextBlock = 0;
		NextServer = 0;
	}

	public final void PrintInfo()
	{
		for( FServerBlock Block : ServerBlocks )
		{
			for( FServerList Server : Block.ServerLists )
			{
				AssetXMLInstaller.OutputMessage( "Server: " + Server.Path + " Priority: " + Block.Priority );
			}
		}
	}

	public final boolean HasNextServer()
	{
		// False once the cursor has passed the last block, and also when there are no blocks.
		return NextBlock < ServerBlocks.size();
	}

	/** @return the next server to try, or "" once every server was handed out. */
	public final String GrabNextServer()
	{
		if( !HasNextServer() )
		{
			return "";
		}
		final FServerBlock Block = ServerBlocks.get(NextBlock);
		final String Path = Block.ServerLists.get(NextServer).Path;
		// Past a block's last server the cursor moves to the next block's first: blocks [A, B] and
		// [C] give A, B, C, then "".
		if( ++NextServer >= Block.ServerLists.size() )
		{
			NextServer = 0;
			++NextBlock;
		}
		return Path;
	}
}
