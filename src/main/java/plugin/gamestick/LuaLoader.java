package plugin.gamestick;

import android.os.Handler;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;
import com.playjam.gamestick.databaseinterfaceservice.Achievements;
import com.playjam.gamestick.databaseinterfaceservice.AppItems;
import com.playjam.gamestick.databaseinterfaceservice.DatabaseInterfaceService;
import com.playjam.gamestick.databaseinterfaceservice.LeaderboardData;
import com.playjam.gamestick.downloadservice.DownloadService;

import java.io.InputStream;
import java.util.Scanner;

/** Implements the Lua interface for the plugin. */
public class LuaLoader implements JavaFunction, CoronaRuntimeListener
{
	// Name of the event expected by the listener passed to plugin.init().
	private static final String EVENT_NAME = "plugingamestickevent";

    private CoronaActivity fParentActivity;
    
	@SuppressWarnings({ "unused", "FieldCanBeLocal" })
	private int fListener;
	@SuppressWarnings("unused")
	private CoronaRuntimeTaskDispatcher fCoronaRuntimeTaskDispatcher;
	
	private DatabaseInterfaceService m_interface_service;
	private DownloadService m_download_service;
	
	/**
	 * Shared by every request and every response. Each wrapper overwrites it with a new registry
	 * reference, and each response reads and frees whatever it holds when that response arrives.
	 * Responses are matched to it by arrival order, not by requestID, so only one request should
	 * be outstanding at a time.
	 */
	private int luaFunctionReferenceKey;      //This is the Key of the Lua Function (NEEDS TO BE SET AS EACH FUNCTION IS CALLED!!)
	
	private JavaDatabaseInterfaceResponse m_database_response;
	private DownloadResponse m_download_response;

	/** Registers this plugin as a runtime listener, so that onExiting releases init's listener. */
	public LuaLoader()
	{
		CoronaEnvironment.addRuntimeListener(this);
	}

    //Gets the value of a key in a Lua table as a string
    private String getLuaTableEntryValueFrom( LuaState luaState, int luaTableStackIndex, String keyName )
    {
        // Leaves the stack as it found it: the field is pushed and popped again. Numbers truncate
        // toward zero to an int, so 3.9 gives "3" and -3.9 gives "-3". Values beyond int range
        // saturate, so 3e10 gives "2147483647". Any other type, including a missing key, yields
        // that type's display text instead of a value.
        String valueString = null; 
         
         // Push requested table field onto the stack.
         luaState.getField( luaTableStackIndex, keyName );

         LuaType luaType = luaState.type( -1 );
         switch ( luaType )
         {
             case STRING:
                     valueString = luaState.toString( -1 );
                     break;
            case BOOLEAN:
                    valueString = Boolean.toString( luaState.toBoolean( -1 ) );
                    break;

            case NUMBER:
                    int tmpInt =  (int)luaState.toNumber( -1 );
                    valueString = Integer.toString(tmpInt);
                    break;

             default:
            	 valueString = luaType.displayText();
            	 break;
        }
         // Falls back to the NIL display text if no case produced a string, so the result is never
         // null.
         if ( valueString == null )
         {
             valueString = LuaType.NIL.displayText();
         }

         // Remove field from stack.
         luaState.pop( 1 );

         return valueString;
    }
    
    /**
     * Reads a field as an int. A missing key, or a type other than string, boolean or number,
     * gives 0, and true gives 1. Numbers truncate toward zero with int saturation, so 7.8 gives 7.
     */
    private int getLuaTableEntryIntValueFrom( LuaState luaState, int luaTableStackIndex, String keyName )
    {
		int valueInt = 0; 
		 
		 // Push requested table field onto the stack.
		 luaState.getField( luaTableStackIndex, keyName );

		 LuaType luaType = luaState.type( -1 );
		 switch ( luaType )
		 {
			 case STRING:
				 {
					 String tmpString = luaState.toString( -1 );
					 // Only plain integer text parses: "42" gives 42. "4.2" or "" throws
					 // NumberFormatException to the caller before the pop below, so the field is
					 // left on the stack.
					 valueInt = Integer.parseInt( tmpString );
				 }
				 break;
			 case BOOLEAN:
					if ( luaState.toBoolean( -1 ) == true )
						valueInt = 1;
					else
						valueInt = 0;
				 break;

			 case NUMBER:
					valueInt =  (int)luaState.toNumber( -1 );
				 break;

			 default:
				 break;
		}
		  
		 // Remove field from stack.
		 luaState.pop( 1 );

		 return valueInt;
    }
    
    /**
     * Reads a field as a boolean. Only the exact string "true", or a number that truncates to 1,
     * counts as true. So "TRUE" is false, 1.5 is true and 2 is false. A missing key or any other
     * type gives false.
     */
    private boolean getLuaTableEntryBoolValueFrom( LuaState luaState, int luaTableStackIndex, String keyName )
    {
		boolean valueBool = false; 
		int tmpInt = 0;
		 
		 // Push requested table field onto the stack.
		 luaState.getField( luaTableStackIndex, keyName );

		 LuaType luaType = luaState.type( -1 );
		 switch ( luaType )
		 {
			 case STRING:
					if ( "true".equals( luaState.toString( -1 ) ) )
						valueBool = true;
					else
						valueBool = false;
				 break;
			 case BOOLEAN:
					valueBool = luaState.toBoolean( -1 );
				 break;

			 case NUMBER:
					tmpInt =  (int)luaState.toNumber( -1 );
					if ( tmpInt == 1 )
						valueBool = true;
					else
						valueBool = false;
				 break;

			 default:
				 break;
		}
		  
		 // Remove field from stack.
		 luaState.pop( 1 );

		 return valueBool;
    }

	/** Required interface function called by CoronaActivity class using its LuaLoader instance. You do not have to call this function yourself. */
	@Override
	public int invoke(LuaState L)
	{
		// Fetch a reference to the activity's implementation of the CoronaActivity interface and store it in this.fParentActivity variable.
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		// Loading the plugin fails with this exception if require() runs before a Corona activity
		// exists.
		if (activity == null)
		{
			throw new IllegalArgumentException("Activity cannot be null.");
		}
		this.fParentActivity = activity;

		// Initialize member variables.
		this.fListener = -1;
		
		// Each response object is handed to its service, which delivers results through the
		// callbacks in this class.
		this.m_download_response = new DownloadResponse(); 
		this.m_download_service = new DownloadService(fParentActivity, this.m_download_response);
		
		this.m_database_response = new JavaDatabaseInterfaceResponse();
		this.m_interface_service = new DatabaseInterfaceService(fParentActivity, this.m_database_response);
		
		// Dispatcher used to run tasks on the Corona runtime thread.
		{
			// Responses arrive on service threads. Tasks sent through this dispatcher run on the
			// Lua thread of the runtime that loaded the plugin.
			this.fCoronaRuntimeTaskDispatcher = new CoronaRuntimeTaskDispatcher(L);
		}
		 
		// Create the new Lua functions, registered under the library name passed to require().
		String libName = L.toString(1);
		// Each wrapper's getName() is the name Lua calls it by. Changing it changes the public Lua
		// API.
		L.register(libName, new NamedJavaFunction[]
		{
			new InitWrapper(),
			new ShowWrapper(),
			new DownloadPackageWrapper(),
			new downloadResourceWrapper(),
			new cancelDownloadWrapper(),
			new leaderBoardGetTop50Wrapper(),
			new leaderBoardGetRangeWrapper(),
			new leaderBoardGetNearestWrapper(),
			new leaderBoardSaveScoreWrapper(),
			new gameSaveStateWrapper(),
			new gameLoadStateWrapper(),
			new achievementGetAllAchievementsWrapper(),
			new achievementSetAchievementCompleteWrapper(),
			new analyticsGameEventWrapper(),
			new inAppPurchaseGetPurchasedItemsWrapper(),
			new inAppPurchaseGetItemsForPurchaseWrapper(),
			new inAppPurchaseItemWrapper(),
			new inAppPurchaseGetPurchasedItemURLWrapper()
		});
		
		// Returning 1 indicates that the Lua require() function will return the above Lua library.
		return 1;
	}

	private class InitWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "init";
		}

		@Override
		public int invoke(LuaState L)
		{
			return init(L);
		}
	}
	
	private class DownloadPackageWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "DownloadPackage";
		}

		@Override
		public int invoke(LuaState L)
		{
			int luaDataStackIndex = 1;
			int luaFunctionStackIndex = 2;
			try {
				// Expecting these variables
				L.checkType(luaDataStackIndex,LuaType.TABLE);
				L.checkType(luaFunctionStackIndex,LuaType.FUNCTION);
				
				//Store the function ref!
				L.pushValue( luaFunctionStackIndex );
				luaFunctionReferenceKey = L.ref( LuaState.REGISTRYINDEX );
				
				String url =  getLuaTableEntryValueFrom(L,luaDataStackIndex,"url" );
				
				m_download_service.DownloadPackage(url);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	}
	private class downloadResourceWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "DownloadResource";
		}

		@Override
		public int invoke(LuaState L)
		{
			int luaDataStackIndex = 1;
			int luaFunctionStackIndex = 2;
			try {
				// Expecting these variables
				L.checkType(luaDataStackIndex,LuaType.TABLE);
				L.checkType(luaFunctionStackIndex,LuaType.FUNCTION);
				
				//Store the function ref!
				L.pushValue( luaFunctionStackIndex );
				luaFunctionReferenceKey = L.ref( LuaState.REGISTRYINDEX );
				
				String url =  getLuaTableEntryValueFrom(L,luaDataStackIndex,"url" );
				String destination =  getLuaTableEntryValueFrom(L,luaDataStackIndex,"destination" );
				
				m_download_service.DownloadResource(url, destination);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	}
	private class cancelDownloadWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "CancelDownload";
		}

		@Override
		public int invoke(LuaState L)
		{
			int luaDataStackIndex = 1;
			int luaFunctionStackIndex = 2;
			try {
				// Expecting these variables
				L.checkType(luaDataStackIndex,LuaType.TABLE);
				L.checkType(luaFunctionStackIndex,LuaType.FUNCTION);
				
				//Store the function ref!
				L.pushValue( luaFunctionStackIndex );
				luaFunctionReferenceKey = L.ref( LuaState.REGISTRYINDEX );
				
				String url =  getLuaTableEntryValueFrom(L,luaDataStackIndex,"url" );
				
				m_download_service.CancelDownload(url);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	}
	private class leaderBoardGetTop50Wrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "LBGetTop50";
		}

		@Override
		public int invoke(LuaState L)
		{
			// Callers pass an argument table first and a callback function second, e.g.
			// LBGetTop50({requestID = 7}, onResult).
			int luaDataStackIndex = 1;
			int luaFunctionStackIndex = 2;
			// A failed checkType throws and is caught below. A wrong argument is only printed, and
			// the call returns no values to Lua.
			try {
				// Expecting these variables
				L.checkType(luaDataStackIndex,LuaType.TABLE);
				L.checkType(luaFunctionStackIndex,LuaType.FUNCTION);
				
				//Store the function ref!
				L.pushValue( luaFunctionStackIndex );
				// The reference is taken before the table fields are read, so it is stored even if
				// reading requestID throws afterwards.
				luaFunctionReferenceKey = L.ref( LuaState.REGISTRYINDEX );
				
				// A missing requestID reads as 0. A non-integer string makes parseInt throw, and
				// the service is then not called.
				int requestValue =  getLuaTableEntryIntValueFrom(L,luaDataStackIndex,"requestID" );
				
				m_interface_service.LeaderBoard_GetTop50(requestValue);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returns no values; the result arrives later through the stored callback.
			return 0;
		}
	} 
	private class leaderBoardGetRangeWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "LBGetRange";
		}

		@Override
		public int invoke(LuaState L)
		{
			int luaDataStackIndex = 1;
			int luaFunctionStackIndex = 2;
			try {
				// Expecting these variables
				L.checkType(luaDataStackIndex,LuaType.TABLE);
				L.checkType(luaFunctionStackIndex,LuaType.FUNCTION);
				
				//Store the function ref!
				L.pushValue( luaFunctionStackIndex );
				luaFunctionReferenceKey = L.ref( LuaState.REGISTRYINDEX );
				
				int startValue =  getLuaTableEntryIntValueFrom(L,luaDataStackIndex,"start" );
				int countValue =  getLuaTableEntryIntValueFrom(L,luaDataStackIndex,"count" );
				int requestValue =  getLuaTableEntryIntValueFrom(L,luaDataStackIndex,"requestID" );
				
				m_interface_service.LeaderBoard_GetRange(startValue, countValue, requestValue);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	}
	private class leaderBoardGetNearestWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "LBGetNearest";
		}

		@Override
		public int invoke(LuaState L)
		{
			int luaDataStackIndex = 1;
			int luaFunctionStackIndex = 2;
			try {
				// Expecting these variables
				L.checkType(luaDataStackIndex,LuaType.TABLE);
				L.checkType(luaFunctionStackIndex,LuaType.FUNCTION);
				
				//Store the function ref!
				L.pushValue( luaFunctionStackIndex );
				luaFunctionReferenceKey = L.ref( LuaState.REGISTRYINDEX );
				
				int requestValue =  getLuaTableEntryIntValueFrom(L,luaDataStackIndex,"requestID" );
				
				m_interface_service.LeaderBoard_GetNearest(requestValue);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	}
	private class leaderBoardSaveScoreWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "LBSaveScore";
		}

		@Override
		public int invoke(LuaState L)
		{
			int luaDataStackIndex = 1;
			int luaFunctionStackIndex = 2;
			try {
				// Expecting these variables
				L.checkType(luaDataStackIndex,LuaType.TABLE);
				L.checkType(luaFunctionStackIndex,LuaType.FUNCTION);
				
				//Store the function ref!
				L.pushValue( luaFunctionStackIndex );
				luaFunctionReferenceKey = L.ref( LuaState.REGISTRYINDEX );
				
				// Both fields go through the int reader, so a score of 12.9 is saved as 12.
				int scoreValue =  getLuaTableEntryIntValueFrom(L,luaDataStackIndex,"score" );
				int requestValue =  getLuaTableEntryIntValueFrom(L,luaDataStackIndex,"requestID" );
				
				m_interface_service.LeaderBoard_SaveScore(scoreValue, requestValue);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	} 
	private class gameSaveStateWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "SaveState";
		}

		@Override
		public int invoke(LuaState L)
		{
			int luaDataStackIndex = 1;
			int luaFunctionStackIndex = 2;
			try {
				// Expecting these variables
				L.checkType(luaDataStackIndex,LuaType.TABLE);
				L.checkType(luaFunctionStackIndex,LuaType.FUNCTION);
				
				//Store the function ref!
				L.pushValue( luaFunctionStackIndex );
				luaFunctionReferenceKey = L.ref( LuaState.REGISTRYINDEX );
				
				String dataValue =  getLuaTableEntryValueFrom(L,luaDataStackIndex,"data" );
				
				// getBytes() uses the platform default charset. A non-string data field is saved
				// as its display text, and a number as its truncated int text.
				byte[] data_to_save = dataValue.getBytes();
				
				int requestValue =  getLuaTableEntryIntValueFrom(L,luaDataStackIndex,"requestID" );
				
				m_interface_service.Game_SaveState(data_to_save, requestValue);
	

			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	}
	private class gameLoadStateWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "LoadState";
		}

		@Override
		public int invoke(LuaState L)
		{
			int luaDataStackIndex = 1;
			int luaFunctionStackIndex = 2;
			try {
				// Expecting these variables
				L.checkType(luaDataStackIndex,LuaType.TABLE);
				L.checkType(luaFunctionStackIndex,LuaType.FUNCTION);
				
				//Store the function ref!
				L.pushValue( luaFunctionStackIndex );
				luaFunctionReferenceKey = L.ref( LuaState.REGISTRYINDEX );
				
				int requestValue =  getLuaTableEntryIntValueFrom(L,luaDataStackIndex,"requestID" );
				
				m_interface_service.Game_LoadState(requestValue);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	}
	private class achievementGetAllAchievementsWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "GetAllAchievements";
		}

		@Override
		public int invoke(LuaState L)
		{
			int luaDataStackIndex = 1;
			int luaFunctionStackIndex = 2;
			try {
				// Expecting these variables
				L.checkType(luaDataStackIndex,LuaType.TABLE);
				L.checkType(luaFunctionStackIndex,LuaType.FUNCTION);
				
				//Store the function ref!
				L.pushValue( luaFunctionStackIndex );
				luaFunctionReferenceKey = L.ref( LuaState.REGISTRYINDEX );
				
				int requestValue =  getLuaTableEntryIntValueFrom(L,luaDataStackIndex,"requestID" );
				
				m_interface_service.Achievement_GetAllAchievements(requestValue);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	}
	private class achievementSetAchievementCompleteWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "SetAchievementComplete";
		}

		@Override
		public int invoke(LuaState L)
		{
			int luaDataStackIndex = 1;
			int luaFunctionStackIndex = 2;
			try {
				// Expecting these variables
				L.checkType(luaDataStackIndex,LuaType.TABLE);
				L.checkType(luaFunctionStackIndex,LuaType.FUNCTION);
				
				//Store the function ref!
				L.pushValue( luaFunctionStackIndex );
				luaFunctionReferenceKey = L.ref( LuaState.REGISTRYINDEX );
				
				// The achievement ID is read as text, so a numeric ID such as 5 is passed as "5".
				String achievementID =  getLuaTableEntryValueFrom(L,luaDataStackIndex,"achievementID" );
				int requestValue =  getLuaTableEntryIntValueFrom(L,luaDataStackIndex,"requestID" );
				
				
				m_interface_service.Achievement_SetAchievementComplete(achievementID, requestValue);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	}

	private class analyticsGameEventWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "AnalyticsGameEvent";
		}

		@Override
		public int invoke(LuaState L)
		{
			int luaDataStackIndex = 1;
			int luaFunctionStackIndex = 2;
			try {
				// Expecting these variables
				L.checkType(luaDataStackIndex,LuaType.TABLE);
				L.checkType(luaFunctionStackIndex,LuaType.FUNCTION);
				
				//Store the function ref!
				L.pushValue( luaFunctionStackIndex );
				luaFunctionReferenceKey = L.ref( LuaState.REGISTRYINDEX );
				
				String eventValue =  getLuaTableEntryValueFrom(L,luaDataStackIndex,"event" );
				int requestValue =  getLuaTableEntryIntValueFrom(L,luaDataStackIndex,"requestID" );
				
				m_interface_service.Analytics_GameEvent(eventValue, requestValue);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	}
	private class inAppPurchaseGetPurchasedItemsWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "IAPGetPurchasedItems";
		}

		@Override
		public int invoke(LuaState L)
		{
			int luaDataStackIndex = 1;
			int luaFunctionStackIndex = 2;
			try {
				// Expecting these variables
				L.checkType(luaDataStackIndex,LuaType.TABLE);
				L.checkType(luaFunctionStackIndex,LuaType.FUNCTION);
				
				//Store the function ref!
				L.pushValue( luaFunctionStackIndex );
				luaFunctionReferenceKey = L.ref( LuaState.REGISTRYINDEX );
				
				int requestValue =  getLuaTableEntryIntValueFrom(L,luaDataStackIndex,"requestID" );
				
				m_interface_service.InAppPurchase_GetPurchasedItems(requestValue);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	}
	private class inAppPurchaseGetItemsForPurchaseWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "IAPGetItemsForPurchase";
		}

		@Override
		public int invoke(LuaState L)
		{
			int luaDataStackIndex = 1;
			int luaFunctionStackIndex = 2;
			try {
				// Expecting these variables
				L.checkType(luaDataStackIndex,LuaType.TABLE);
				L.checkType(luaFunctionStackIndex,LuaType.FUNCTION);
				
				//Store the function ref!
				L.pushValue( luaFunctionStackIndex );
				luaFunctionReferenceKey = L.ref( LuaState.REGISTRYINDEX );
				
				int requestValue =  getLuaTableEntryIntValueFrom(L,luaDataStackIndex,"requestID" );
				
				m_interface_service.InAppPurchase_GetItemsForPurchase(requestValue);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	}
	private class inAppPurchaseItemWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "IAPPurchaseItem";
		}

		@Override
		public int invoke(LuaState L)
		{
			int luaDataStackIndex = 1;
			int luaFunctionStackIndex = 2;
			try {
				// Expecting these variables
				L.checkType(luaDataStackIndex,LuaType.TABLE);
				L.checkType(luaFunctionStackIndex,LuaType.FUNCTION);
				
				//Store the function ref!
				L.pushValue( luaFunctionStackIndex );
				luaFunctionReferenceKey = L.ref( LuaState.REGISTRYINDEX );
				
				// The item ID is read as text, so a numeric ID such as 5 is passed as "5".
				String itemID =  getLuaTableEntryValueFrom(L,luaDataStackIndex,"itemID" );
				int requestValue =  getLuaTableEntryIntValueFrom(L,luaDataStackIndex,"requestID" );
				
				m_interface_service.InAppPurchase_PurchaseItem(itemID, requestValue);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	}
	private class inAppPurchaseGetPurchasedItemURLWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "IAPGetPurchasedItemURL";
		}

		@Override
		public int invoke(LuaState L)
		{
			int luaDataStackIndex = 1;
			int luaFunctionStackIndex = 2;
			try {
				// Expecting these variables
				L.checkType(luaDataStackIndex,LuaType.TABLE);
				L.checkType(luaFunctionStackIndex,LuaType.FUNCTION);
				
				//Store the function ref!
				L.pushValue( luaFunctionStackIndex );
				luaFunctionReferenceKey = L.ref( LuaState.REGISTRYINDEX );
				
				// The item ID is read as text, so a numeric ID such as 5 is passed as "5".
				String itemID =  getLuaTableEntryValueFrom(L,luaDataStackIndex,"itemID" );
				int requestValue =  getLuaTableEntryIntValueFrom(L,luaDataStackIndex,"requestID" );
				
				m_interface_service.InAppPurchase_GetPurchasedItemURL(itemID, requestValue);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	}
	
	private class ShowWrapper implements NamedJavaFunction
	{
		@Override
		public String getName()
		{
			return "show";
		}

		@Override
		public int invoke(LuaState L)
		{
			return show(L);
		}
	}


	/** Called when the Corona runtime has been loaded. */
	@Override
	public void onLoaded(CoronaRuntime runtime)
	{
	}

	/** Called when the Corona runtime has been started. */
	@Override
	public void onStarted(CoronaRuntime runtime) {}

	/** Called when the Corona runtime has been suspended. */
	@Override
	public void onSuspended(CoronaRuntime runtime) {}
	
	/** Called when the Corona runtime has been resumed. */
	@Override
	public void onResumed(CoronaRuntime runtime) {}

	/** Called when the Corona runtime is exiting; releases the listener reference. */
	@Override
	public void onExiting(CoronaRuntime runtime)
	{
		LuaState L = runtime.getLuaState();

		// fListener is -1 unless init() received a listener.
		CoronaLua.deleteRef( L, fListener );
		// -1 is the value meaning that no listener reference is held.
		fListener = -1;
	}
	
	
		
	/** Implements the plugin.init() Lua function. @param L Reference to the Lua state that the plugin's function was called from. @return Returns the number of values that the Lua function is returning on the stack. */
	public int init(final LuaState L)
	{
		// Create an object to represent the listener defined within plugin.init().
		// If a listener was not defined within plugin.init(), then it is ignored.
		int listenerIndex = 1;
		// Only a value that CoronaLua accepts as a listener for EVENT_NAME is kept. Anything else
		// leaves fListener unchanged.
		if (CoronaLua.isListener( L, listenerIndex, EVENT_NAME ))
		{
			fListener = CoronaLua.newRef( L, listenerIndex );
		}

		return 0;
	}



	/** Implements the plugin.show() Lua function; currently does nothing. @param L Reference to the Lua state that the plugin's function was called from. @return Returns the number of values that the Lua function is returning on the stack. */
	public int show(final LuaState L)
	{
		return 0;
	}
	
	
	private boolean postOnUiThread(Runnable runnable) 
	{
		boolean result = false;
			
		// Returns false when there is nothing to post or the activity has no handler. Otherwise it
		// returns Handler.post's own result, which is false if the looper is exiting.
		if ( runnable != null )
		{
			Handler handler = this.fParentActivity.getHandler();
			if ( handler != null ) 
			{
				result = handler.post(runnable);
			}
		}
		return result;
	  }
	
		
	/**
	 * Forwards each service result or failure to the stored Lua callback as one event table with
	 * name and id fields. Success tables use the Lua function names. Failures and the empty load
	 * use the service request names.
	 */
	public class JavaDatabaseInterfaceResponse implements DatabaseInterfaceService.IJavaDatabaseInterfaceResponse
	{
		@Override
		public void Achievement_GetAllAchievements_Response(Achievements achievements, int ID){
			
			// Copies into finals so the task, which runs later on the Corona runtime thread, can
			// capture them.
			final Achievements m_achievements = achievements;
			final int final_id = ID;

			
			// Create the Runnable that will be executed in Corona's Lua (runtime) thread.
			CoronaRuntimeTask task = new CoronaRuntimeTask() {
				// Runs on the Corona runtime thread. Response data reaches the Lua state only from
				// inside these tasks.
				public void executeUsing(CoronaRuntime runtime) {
					// *** BEWARE *** --> runs on a different thread.
					// Make sure things you call here use threadsafe methods.

					// Get the Lua state.
					LuaState L = runtime.getLuaState();
					
					
					// The function must be fetched before unref, because unref frees the registry
					// slot. The fetched value stays on the stack below everything pushed next,
					// which is where call(1,0) expects it.
					try
					{
						// Get the function to call from the reference key
						L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey );
	                    //Unref the function
	                    L.unref(LuaState.REGISTRYINDEX,luaFunctionReferenceKey);

					
						//Setup the table to push onto the stack
						L.newTable(0,0);
						 
						//Add the name
						L.pushString("GetAllAchievements");
						// setField(-2, ...) pops the value just pushed into the table directly
						// beneath it. Every field follows this pattern, so each push must be
						// matched by its setField before the next push.
						L.setField(-2,"name");
						L.pushInteger(final_id);
						L.setField(-2,"id");
						
						//Add the data
						int data_field_name_index = 1;
						
						L.newTable(0,0);
						// Absolute index of the data table, so rawSet still finds it while item
						// tables are pushed above it.
						int data = L.getTop();
						
						// Each pass must leave the stack as it found it. The setField(-2, "data")
						// after the loop then sees the data table on top and the event table
						// beneath it.
						for (Achievements.Item m_item : m_achievements.GetItems())
						{
					        
							//Setup the table to push onto the stack
							L.newTable(0,0);
							
							//Break out the details of each item (Items are members of achievements)
							L.pushInteger(m_item.ID());
							L.setField(-2,"id");
							
							L.pushString(m_item.Name());
							L.setField(-2,"name");
							
							L.pushString(m_item.Description());
							L.setField(-2,"description");
							
							L.pushString(m_item.Type());
							L.setField(-2,"type");
							
							L.pushString(m_item.FileName());
							L.setField(-2,"fileName");
							
							L.pushString(m_item.FileURL());
							L.setField(-2,"fileUrl");
							
							// "completed" is taken from the item's current-user ownership flag.
							L.pushBoolean(m_item.isCurrentUserOwner());
							L.setField(-2,"completed");
							
							L.pushInteger(m_item.XPValue());
							L.setField(-2,"xpValue");
							
							
							// Pops the item table into data[index] and then advances the index.
							// Lua arrays start at 1, so three items land at 1, 2 and 3.
							L.rawSet(data,data_field_name_index++);
						}

						//Add the form_data
						L.setField(-2,"data"); //Note hard reference here
						// The index has already moved past the last item, so the count is one
						// less. Three items leave it at 4, giving a count of 3; no items give 0.
						L.pushInteger(data_field_name_index - 1 );
						L.setField(-2,"count"); //Note hard reference here
						
						// Pops the event table and the function beneath it, calls the function
						// with one argument and discards its results. A Lua error becomes a Java
						// exception that the catch below only prints.
						L.call(1,0);
						
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			};
	         
			// Run the Corona runtime task on its thread.
			fCoronaRuntimeTaskDispatcher.send( task );
	         
		}
            
		@Override
		public void Achievement_SetAchievementComplete_Response(int ID)
		{
			final int final_id = ID;
			
			// Create the Runnable that will be executed in Corona's Lua (runtime) thread.
			CoronaRuntimeTask task = new CoronaRuntimeTask() {
				public void executeUsing(CoronaRuntime runtime) {
					// *** BEWARE *** --> runs on a different thread.
					// Make sure things you call here use threadsafe methods.

					// Get the Lua state.
					LuaState L = runtime.getLuaState();
					
					try
					{	
						// Get the function to call from the reference key
						L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey );
	                    //Unref the function
	                    L.unref(LuaState.REGISTRYINDEX,luaFunctionReferenceKey);
						
						//Setup the table to push onto the stack
						L.newTable(0,0);
						 
						//Add the name
						L.pushString("SetAchievementComplete");
						L.setField(-2,"name");
						L.pushInteger(final_id);
						L.setField(-2,"id");	
						
						L.call(1,0);
						
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			};
	         
			// Run the Corona runtime task on its thread.
			fCoronaRuntimeTaskDispatcher.send( task );
	         
		}
            
		@Override
		public void Analytics_GameEvent_Response(int ID)
		{
			final int final_id = ID;
			
			// Create the Runnable that will be executed in Corona's Lua (runtime) thread.
			CoronaRuntimeTask task = new CoronaRuntimeTask() {
				public void executeUsing(CoronaRuntime runtime) {
					// *** BEWARE *** --> runs on a different thread.
					// Make sure things you call here use threadsafe methods.

					// Get the Lua state.
					LuaState L = runtime.getLuaState();
					
					try
					{	
						
						// Get the function to call from the reference key
						L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey );
	                    //Unref the function
	                    L.unref(LuaState.REGISTRYINDEX,luaFunctionReferenceKey);
						
						//Setup the table to push onto the stack
						L.newTable(0,0);
						
						//Add the name
						L.pushString("AnalyticsGameEvent");
						L.setField(-2,"name");
						L.pushInteger(final_id);
						L.setField(-2,"id");	
						
						L.call(1,0);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			};
	         
			// Run the Corona runtime task on its thread.
			fCoronaRuntimeTaskDispatcher.send( task );
	         
		}
            
		@Override
		public void Game_LoadState_Response(InputStream input,int ID)
		{
			// With no saved state, the callback gets an error table with the request ID. Its name is
			// "Game_LoadState", the failure name, not the "LoadState" used on success.
			if (input==null)
			{
				// Create the Runnable that will be executed in Corona's Lua (runtime) thread.
				CoronaRuntimeTask task = new CoronaRuntimeTask() {
					public void executeUsing(CoronaRuntime runtime) {
						// *** BEWARE *** --> runs on a different thread.
						// Make sure things you call here use threadsafe methods.
						
						// Get the Lua state.
						LuaState L = runtime.getLuaState();
						
						try
						{
							// Get the function to call from the reference key
							L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey );
		                    //Unref the function
		                    L.unref(LuaState.REGISTRYINDEX,luaFunctionReferenceKey);
							
							//Setup the table to push onto the stack
							L.newTable(0,0);
							
							
							//also needs isError flag & message to be setup to ensure Corona cannot
							//read null/nil if error occurs
							L.pushBoolean(true);
							L.setField(-2,"isError");
							
							//Make sure to send the message back
							L.pushString("Game_LoadState");
							L.setField(-2,"name");
							L.pushString("No state found");
							L.setField(-2,"message");

							L.pushInteger(ID);
							L.setField(-2,"id");
							
							L.call(1,0);
							
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				};
		         
				// Run the Corona runtime task on its thread.
				fCoronaRuntimeTaskDispatcher.send( task );
				
			}
			else
			{

				// Read the whole stream into one string
				Scanner s = new Scanner(input).useDelimiter("\\A");
				
				// "\\A" matches only at the start of input, so the whole stream is read as a
				// single token. An empty stream has no token and gives "".
				String result;
				result = s.hasNext() ? s.next() : "";
				
				

				// Create the Runnable that will be executed in Corona's Lua (runtime) thread.
				final String final_result = result;
				final int final_id = ID;

				CoronaRuntimeTask task = new CoronaRuntimeTask() {
					public void executeUsing(CoronaRuntime runtime) {
						//*** BEWARE *** --> runs on a different thread.
						//Make sure things you call here use threadsafe methods.
						
						// Get the Lua state.
						LuaState L = runtime.getLuaState();
						
						try
						{
							// Get the function to call from the reference key
							L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey );
		                    //Unref the function
		                    L.unref(LuaState.REGISTRYINDEX,luaFunctionReferenceKey);
							
							//Setup the table to push onto the stack
							L.newTable(0,0);
							
							//Add the name
							L.pushString("LoadState");
							L.setField(-2,"name");
							L.pushString(final_result);
							L.setField(-2,"input");
							L.pushInteger(final_id);
							L.setField(-2,"id");
							
							L.call(1,0);
							
							
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				};
		         
				// Run the Corona runtime task on its thread.
				fCoronaRuntimeTaskDispatcher.send( task );
			}
		}
            
		@Override
		public void Game_SaveState_Response(int ID)
		{
			// The save response carries only the request ID; the event has no data field.
			final int final_id = ID;
			
			// Create the Runnable that will be executed in Corona's Lua (runtime) thread.
			CoronaRuntimeTask task = new CoronaRuntimeTask() {
				public void executeUsing(CoronaRuntime runtime) {
					// *** BEWARE *** --> runs on a different thread.
					// Make sure things you call here use threadsafe methods.

					// Get the Lua state.
					LuaState L = runtime.getLuaState();
					
					try
					{	
						// Get the function to call from the reference key
						L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey );
	                    //Unref the function
	                    L.unref(LuaState.REGISTRYINDEX,luaFunctionReferenceKey);
						
						//Setup the table to push onto the stack
						L.newTable(0,0);
						
						//Add the name - the event that called it 
						L.pushString("SaveState");
						L.setField(-2,"name");
						
						//Add the request id 
						L.pushInteger(final_id);
						L.setField(-2,"id");
						
						L.call(1,0);
						
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			};
	         
			// Run the Corona runtime task on its thread.
			fCoronaRuntimeTaskDispatcher.send( task );
		}
            
		@Override
		public void InAppPurchase_GetItemsForPurchase_Response(AppItems items,int ID)
		{
			final AppItems final_items = items;
			final int final_id = ID;
			
			// Create the Runnable that will be executed in Corona's Lua (runtime) thread.
			CoronaRuntimeTask task = new CoronaRuntimeTask() {
				public void executeUsing(CoronaRuntime runtime) {
					// *** BEWARE *** --> runs on a different thread.
					// Make sure things you call here use threadsafe methods.

					// Get the Lua state.
					LuaState L = runtime.getLuaState();
					
					try
					{
						int top = 0;
						
						// Get the function to call from the reference key
						L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey );
	                    //Unref the function
	                    L.unref(LuaState.REGISTRYINDEX,luaFunctionReferenceKey);
	                    
						//Setup the table to push onto the stack - for return
						L.newTable(0,0);
						//Add the name
						L.pushString("IAPGetItemsForPurchase");
						L.setField(-2,"name");
						//Add the request id 
						L.pushInteger(final_id);
						L.setField(-2,"id");
						
						//Add the Data
						int data_field_name_index = 1;
						L.newTable(0,0);
						top = L.getTop();
						
						// Here top holds the data table's absolute index, the role data plays in
						// the other builders. Unlike achievements, no count field is added; Lua
						// can use #data instead.
						for (AppItems.AppItem  m_item : final_items.GetItems())
						{
					        
							//Setup the table to push onto the stack
							L.newTable(0,0);
							
					        // Purchase item IDs and costs are pushed as strings, unlike
					        // achievement IDs, which are integers.
					        L.pushString(m_item.ID());
							L.setField(-2,"id");
							
					        L.pushString(m_item.Name());
							L.setField(-2,"name");
							
					        L.pushString(m_item.Description());
							L.setField(-2,"description");
								
					        L.pushString(m_item.Cost());
							L.setField(-2,"cost");
							
							L.pushString(m_item.Currency());
							L.setField(-2,"currency");
							
							L.rawSet(top,data_field_name_index++);
						}
						
						//Push the data table into the result table
						L.setField(-2,"data");

						L.call(1,0);
						
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			};
	         
			// Run the Corona runtime task on its thread.
			fCoronaRuntimeTaskDispatcher.send( task );
		}
            
		@Override
		public void InAppPurchase_GetPurchasedItemURL_Response(String url,int ID)
		{
			// The URL is passed as received and set as the "url" field.
			final String final_url = url;
			final int final_id = ID;
			
			// Create the Runnable that will be executed in Corona's Lua (runtime) thread.
			CoronaRuntimeTask task = new CoronaRuntimeTask() {
				public void executeUsing(CoronaRuntime runtime) {
					// *** BEWARE *** --> runs on a different thread.
					// Make sure things you call here use threadsafe methods.

					// Get the Lua state.
					LuaState L = runtime.getLuaState();
					
					try
					{	
						// Get the function to call from the reference key
						L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey );
	                    //Unref the function
	                    L.unref(LuaState.REGISTRYINDEX,luaFunctionReferenceKey);
						
						//Setup the table to push onto the stack
						L.newTable(0,0);
						 
						//Add the name
						L.pushString("IAPGetPurchasedItemURL");
						L.setField(-2,"name");
						
						//Add the URL
						L.pushString(final_url);
						L.setField(-2,"url");

						//Add the request id 
						L.pushInteger(final_id);
						L.setField(-2,"id");
						
						L.call(1,0);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			};
	         
			// Run the Corona runtime task on its thread.
			fCoronaRuntimeTaskDispatcher.send( task );
	         
		}
            
		@Override
		public void InAppPurchase_GetPurchasedItems_Response(AppItems items,int ID)
		{
			final AppItems final_items = items;
			final int final_id = ID;
			
			// Create the Runnable that will be executed in Corona's Lua (runtime) thread.
			CoronaRuntimeTask task = new CoronaRuntimeTask() {
				public void executeUsing(CoronaRuntime runtime) {
					// *** BEWARE *** --> runs on a different thread.
					// Make sure things you call here use threadsafe methods.

					// Get the Lua state.
					LuaState L = runtime.getLuaState();
					
					try
					{	
						// Get the function to call from the reference key
						L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey );
	                    //Unref the function
	                    L.unref(LuaState.REGISTRYINDEX,luaFunctionReferenceKey);
						
						//Setup the table to push onto the stack
						L.newTable(0,0);
						 
						//Add the name
						L.pushString("IAPGetPurchasedItems");
						L.setField(-2,"name");
						
						//Add the request ID
						L.pushInteger(final_id);
						L.setField(-2,"id");	
						
						//Add the data
						int field_pos = 1;
						L.newTable(0,0);
						int data = L.getTop();
						
						// Builds data as an array of item tables in GetItems() order. No count
						// field is added.
						for (AppItems.AppItem  m_item : final_items.GetItems())
						{
					        
							//Setup the table to push onto the stack
							L.newTable(0,0);
							
					        L.pushString(m_item.ID());
							L.setField(-2,"id");
							
					        L.pushString(m_item.Name());
							L.setField(-2,"name");
							
					        L.pushString(m_item.Description());
							L.setField(-2,"description");
								
					        L.pushString(m_item.Cost());
							L.setField(-2,"cost");
							
							L.pushString(m_item.Currency());
							L.setField(-2,"currency");
							
							L.rawSet(data,field_pos++);
						}
						
						//Push data table into result
						L.setField(-2,"data");

						L.call(1,0);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			};
	         
			// Run the Corona runtime task on its thread.
			fCoronaRuntimeTaskDispatcher.send( task );
		}
            
		@Override
		public void InAppPurchase_PurchaseItem_Response(boolean response,int ID)
		{
			final boolean final_response = response;
			final int final_id = ID;
			
			// Create the Runnable that will be executed in Corona's Lua (runtime) thread.
			CoronaRuntimeTask task = new CoronaRuntimeTask() {
				public void executeUsing(CoronaRuntime runtime) {
					// *** BEWARE *** --> runs on a different thread.
					// Make sure things you call here use threadsafe methods.

					// Get the Lua state.
					LuaState L = runtime.getLuaState();
					
					try
					{
						// Get the function to call from the reference key
						L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey );
	                    //Unref the function
	                    L.unref(LuaState.REGISTRYINDEX,luaFunctionReferenceKey);
						
						//Setup the table to push onto the stack
						L.newTable(0,0);
		 
						//Add the name
						L.pushString("IAPPurchaseItem");
						L.setField(-2,"name");
						
						//Add response value
						L.pushBoolean(final_response);
						L.setField(-2,"response");
						
						//Add the request id
						L.pushInteger(final_id);
						L.setField(-2,"id");
						
						L.call(1,0);
						
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			};
	         
			// Run the Corona runtime task on its thread.
			fCoronaRuntimeTaskDispatcher.send( task );
	         
		}
            
		@Override
		public void LeaderBoard_GetNearest_Response(LeaderboardData data ,int ID)
		{
			final LeaderboardData final_LBData = data;
			final int final_id = ID;
			
			// Create the Runnable that will be executed in Corona's Lua (runtime) thread.
			CoronaRuntimeTask task = new CoronaRuntimeTask() {
				public void executeUsing(CoronaRuntime runtime) {
					// *** BEWARE *** --> runs on a different thread.
					// Make sure things you call here use threadsafe methods.

					// Get the Lua state.
					LuaState L = runtime.getLuaState();
					
					
					try
					{	
						// Get the function to call from the reference key
						L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey );
	                    //Unref the function
	                    L.unref(LuaState.REGISTRYINDEX,luaFunctionReferenceKey);
						
						
						//Setup the table to push onto the stack
						L.newTable(0,0);
						 
						//Add the name
						L.pushString("LBGetNearest");
						L.setField(-2,"name");
						L.pushInteger(final_id);
						L.setField(-2,"id");
						
						
						//Add the data
						L.newTable(0,0);
						int data = L.getTop();
						int field_name_index = 1;
						
						// Builds data as an array of {avatarID, name, score, position} tables in
						// GetEntries() order. No count field is added.
						for (LeaderboardData.Entry m_item : final_LBData.GetEntries())
						{
							//Setup the table to push onto the stack
					        L.newTable(0,0);
					        
					        //Avatar ID (tag)
					        L.pushInteger(m_item.AvatarID());
					        L.setField(-2,"avatarID");
					        
					        L.pushString(m_item.Name());
					        L.setField(-2,"name");
					        
					        L.pushInteger(m_item.Score());
					        L.setField(-2,"score");
					        
					        L.pushInteger(m_item.Position());
					        L.setField(-2,"position");

					        //Insert this item into the table - pop & index goes up by 1
					        L.rawSet(data,field_name_index++);
						}
						
						//Push data table into result
						L.setField(-2,"data");
						
						L.call(1,0);
						
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			};
	         
			// Run the Corona runtime task on its thread.
			fCoronaRuntimeTaskDispatcher.send( task );
	         
		}
            
		@Override
		public void LeaderBoard_GetRange_Response(LeaderboardData data,int ID)
		{
			final LeaderboardData final_LBData = data;
			final int final_id = ID;
			
			// Create the Runnable that will be executed in Corona's Lua (runtime) thread.
			CoronaRuntimeTask task = new CoronaRuntimeTask() {
				public void executeUsing(CoronaRuntime runtime) {
					// *** BEWARE *** --> runs on a different thread.
					// Make sure things you call here use threadsafe methods.

					// Get the Lua state.
					LuaState L = runtime.getLuaState();
					
		
					try
					{	
						// Get the function to call from the reference key
						L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey );
	                    //Unref the function
	                    L.unref(LuaState.REGISTRYINDEX,luaFunctionReferenceKey);
						
						
						//Setup the table to push onto the stack
						L.newTable(0,0);
						
						//Add the name
						L.pushString("LBGetRange");
						L.setField(-2,"name");
						L.pushInteger(final_id);
						L.setField(-2,"id");
						
						//Add the data
						L.newTable(0,0);
						int data = L.getTop();
						int field_name_index = 1;
						
						// Same layout as the other leaderboard responses: an array of entry
						// tables, with no count field.
						for (LeaderboardData.Entry m_item : final_LBData.GetEntries())
						{
							//Setup the table to push onto the stack
					        L.newTable(0,0);
					        
					        //Avatar ID (tag)
					        L.pushInteger(m_item.AvatarID());
					        L.setField(-2,"avatarID");
					        
					        L.pushString(m_item.Name());
					        L.setField(-2,"name");
					        
					        L.pushInteger(m_item.Score());
					        L.setField(-2,"score");
					        
					        L.pushInteger(m_item.Position());
					        L.setField(-2,"position");
					        
					        // Insert this item into the table - pop & index goes up by 1
					        L.rawSet(data,field_name_index++);
						}
						
						//Push data table into result
						L.setField(-2,"data");
						
						L.call(1,0);
						
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			};
	         
			// Run the Corona runtime task on its thread.
			fCoronaRuntimeTaskDispatcher.send( task );
	         
		}
            
		@Override
		public void LeaderBoard_GetTop50_Response(LeaderboardData data,int ID)
		{
			final LeaderboardData final_LBData = data;
			final int final_id = ID;
			
			// Create the Runnable that will be executed in Corona's Lua (runtime) thread.
			CoronaRuntimeTask task = new CoronaRuntimeTask() {
				public void executeUsing(CoronaRuntime runtime) {
					// *** BEWARE *** --> runs on a different thread.
					// Make sure things you call here use threadsafe methods.

					// Get the Lua state.
					LuaState L = runtime.getLuaState();
					
		
					try
					{	
						// Get the function to call from the reference key
						L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey );
	                    //Unref the function
	                    L.unref(LuaState.REGISTRYINDEX,luaFunctionReferenceKey);
						
						
						//Setup the table to push onto the stack
						L.newTable(0,0);
						 
						//Add the name
						L.pushString("LBGetTop50");
						L.setField(-2,"name");
						L.pushInteger(final_id);
						L.setField(-2,"id");
						
						//Add the data
						L.newTable(0,0);
						int data = L.getTop();
						int field_name_index = 1;
						
						// Same layout as the other leaderboard responses: an array of entry
						// tables, with no count field.
						for (LeaderboardData.Entry m_item : final_LBData.GetEntries())
						{
					        
							//Setup the table to push onto the stack
					        L.newTable(0,0);
					        
					        //Avatar id
					        L.pushInteger(m_item.AvatarID());
					        L.setField(-2,"avatarID");
					        
					        L.pushString(m_item.Name());
					        L.setField(-2,"name");
					        
					        L.pushInteger(m_item.Score());
					        L.setField(-2,"score");
					        
					        L.pushInteger(m_item.Position());
					        L.setField(-2,"position");					        

					        // Insert this item into the table - pop & index goes up by 1
					        L.rawSet(data,field_name_index++);
						}
						
						//Push data table into result
						L.setField(-2,"data");
						
						L.call(1,0);

						
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			};
	         
			// Run the Corona runtime task on its thread.
			fCoronaRuntimeTaskDispatcher.send( task );
	         
		}
            
		@Override
		public void LeaderBoard_SaveScore_Response(int ID)
		{
			final int final_id = ID;
			
			// Create the Runnable that will be executed in Corona's Lua (runtime) thread.
			CoronaRuntimeTask task = new CoronaRuntimeTask() {
				public void executeUsing(CoronaRuntime runtime) {
					// *** BEWARE *** --> runs on a different thread.
					// Make sure things you call here use threadsafe methods.

					// Get the Lua state.
					LuaState L = runtime.getLuaState();
					
					try
					{
						// Get the function to call from the reference key
						L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey );
	                    //Unref the function
	                    L.unref(LuaState.REGISTRYINDEX,luaFunctionReferenceKey);
						
						//Setup the table to push onto the stack
						L.newTable(0,0);
						 
						//Add the name
						L.pushString("LBSaveScore");
						L.setField(-2,"name");
						L.pushInteger(final_id);
						L.setField(-2,"id");
						
						L.call(1,0);
						
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			};
	         
			// Run the Corona runtime task on its thread.
			fCoronaRuntimeTaskDispatcher.send( task );
	         
		}
            
		@Override
		public void DatabaseRequestFailed(DatabaseInterfaceService.Request request,String message,String extra,int ID)
		{
			String err_type = "unknown";
			
			// Names here are the service request names, not the Lua function names, e.g.
			// "LeaderBoard_GetTop50" rather than "LBGetTop50". A request that matches no case
			// keeps "unknown".
			switch (request)
			{
				case LeaderBoard_GetTop50:
					err_type = "LeaderBoard_GetTop50";
					break;
				case LeaderBoard_GetRange:
					err_type = "LeaderBoard_GetRange";
					break;
				case LeaderBoard_GetNearest:
					err_type = "LeaderBoard_GetNearest";
					break;
				case LeaderBoard_SaveScore:
					err_type = "LeaderBoard_SaveScore";
					break;
				case Game_SaveState:
					err_type = "Game_SaveState";
					break;
				case Game_LoadState:
					err_type = "Game_LoadState";
					break;
				case Achievement_GetAllAchievements:
					err_type = "Achievement_GetAllAchievements";
					break;
				case Achievement_SetAchievementComplete:
					err_type = "Achievement_SetAchievementComplete";
					break;
				case Analytics_GameEvent:
					err_type = "Analytics_GameEvent";
					break;
				case InAppPurchase_GetPurchasedItems:
					err_type = "InAppPurchase_GetPurchasedItems";
					break;
				case InAppPurchase_GetItemsForPurchase:
					err_type = "InAppPurchase_GetItemsForPurchase";
					break;
				case InAppPurchase_PurchaseItem:
					err_type = "InAppPurchase_PurchaseItem";
					break;
				case InAppPurchase_GetPurchasedItemURL:
					err_type = "InAppPurchase_GetPurchasedItemURL";
					break;
				default:
					break;
			}
			
			// Only the message and the mapped name are forwarded, together with the request ID.
			final String final_message = message;
			final int final_id = ID;
			final String final_errType = err_type;
			
			// Create the Runnable that will be executed in Corona's Lua (runtime) thread.
			CoronaRuntimeTask task = new CoronaRuntimeTask() {
				public void executeUsing(CoronaRuntime runtime) {
					// *** BEWARE *** --> runs on a different thread.
					// Make sure things you call here use threadsafe methods.

					// Get the Lua state.
					LuaState L = runtime.getLuaState();
					
					try
					{	
						// Get the function to call from the reference key
						L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey );
	                    //Unref the function
	                    L.unref(LuaState.REGISTRYINDEX,luaFunctionReferenceKey);
						
						
						//Setup the table to push onto the stack
						L.newTable(0,0);
						
						//Create events to handle errors also needs isError flag to be setup to ensure Corona cannot
						//read null/nil if database connection error occurs
						L.pushBoolean(true);
						L.setField(-2,"isError");
						
						//Make sure to send the message back
						L.pushString(final_errType);
						L.setField(-2,"name");
						L.pushString(final_message);
						L.setField(-2,"message");
						L.pushInteger(final_id);
						L.setField(-2,"id");
						
						L.call(1,0);
						
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			};
	         
			// Run the Corona runtime task on its thread.
			fCoronaRuntimeTaskDispatcher.send( task );
		}
            
	}

	//Download status callbacks
	
		
	public class DownloadResponse implements DownloadService.IDownloadResponse
	{

		/**
		 * Download events go to whatever function luaFunctionReferenceKey holds when each event
		 * arrives. Success and failure free it, just as database responses do; progress does not.
		 */
		@Override
		public void DownloadFailed(String url, String message, String misc_info) {
			// All three strings are passed to Lua unchanged as url, message and misc.
			final String final_url = url;
			final String final_message = message;
			final String final_misc = misc_info; 
			// Create the Runnable that will be executed in Corona's Lua (runtime) thread.
			CoronaRuntimeTask task = new CoronaRuntimeTask() {
				public void executeUsing(CoronaRuntime runtime) {
					// *** BEWARE *** --> runs on a different thread.
					// Make sure things you call here use threadsafe methods.

					// Get the Lua state.
					LuaState L = runtime.getLuaState();
					
					try
					{	
						// Get the function to call from the reference key
						L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey );
	                    //Unref the function
	                    L.unref(LuaState.REGISTRYINDEX,luaFunctionReferenceKey);
						
						
						//Setup the table to push onto the stack
						L.newTable(0,0);
						
						//Make sure to send the message back
						L.pushString("DownloadFailed");
						L.setField(-2,"name");
						L.pushString(final_url);
						L.setField(-2,"url");
						L.pushString(final_message);
						L.setField(-2,"message");
						L.pushString(final_misc);
						L.setField(-2,"misc");
						
						L.call(1,0);
						
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			};
	         
			// Run the Corona runtime task on its thread.
			fCoronaRuntimeTaskDispatcher.send( task );
		}

		@Override
		public void DownloadProgress(String url, int value) {
			
			final String final_url = url;
			final int final_value = value;
			
			// Create the Runnable that will be executed in Corona's Lua (runtime) thread.
			CoronaRuntimeTask task = new CoronaRuntimeTask() {
				public void executeUsing(CoronaRuntime runtime) {
					// *** BEWARE *** --> runs on a different thread.
					// Make sure things you call here use threadsafe methods.

					// Get the Lua state.
					LuaState L = runtime.getLuaState();
					
					try
					{	
				
						// Get the function to call from the reference key; progress leaves it in place
						// for the success or failure that follows
						L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey );
						
						
						//Setup the table to push onto the stack
						L.newTable(0,0);
						
						//Make sure to send the message back
						L.pushString("DownloadProgress");
						L.setField(-2,"name");
						L.pushString(final_url);
						L.setField(-2,"url");
						// The progress value is passed as the service reports it, with no scaling.
						L.pushInteger(final_value);
						L.setField(-2,"progress");
						
						L.call(1,0);
						
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			};
	         
			// Run the Corona runtime task on its thread.
			fCoronaRuntimeTaskDispatcher.send( task );
			
		}

		@Override
		public void DownloadSuccess(String url, String destination) {
			
			
			final String final_url = url;
			final String final_destination = destination;
			
			// Create the Runnable that will be executed in Corona's Lua (runtime) thread.
			CoronaRuntimeTask task = new CoronaRuntimeTask() {
				public void executeUsing(CoronaRuntime runtime) {
					// *** BEWARE *** --> runs on a different thread.
					// Make sure things you call here use threadsafe methods.

					// Get the Lua state.
					LuaState L = runtime.getLuaState();
					
					try
					{	
				
						// Get the function to call from the reference key
						L.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey );
	                    //Unref the function
	                    L.unref(LuaState.REGISTRYINDEX,luaFunctionReferenceKey);
						
						
						//Setup the table to push onto the stack
						L.newTable(0,0);
						
						//Make sure to send the message back
						L.pushString("DownloadSuccess");
						L.setField(-2,"name");
						L.pushString(final_url);
						L.setField(-2,"url");
						L.pushString(final_destination);
						L.setField(-2,"destination");

						
						L.call(1,0);
						
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			};
	         
			// Run the Corona runtime task on its thread.
			fCoronaRuntimeTaskDispatcher.send( task );

		}
	}	
	

}
