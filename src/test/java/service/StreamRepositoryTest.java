/*
 * Runs every stream from the repository end to end: for each stream it fetches that stream's
 * configuration, and if one exists it loops initialize, getData and process until the
 * configuration reports completion, then calls cleanup. A stream without configuration is logged
 * and skipped before its cleanup call. Completion is read from a configuration fetched fresh at
 * the top of each pass.
 */
package service;

import com.citrix.cpbm.billing.export.model.StreamConfigurationInstance;
import com.citrix.cpbm.billing.export.model.StreamResult;
import com.citrix.cpbm.billing.export.stream.Stream;
import com.citrix.cpbm.billing.export.stream.service.StreamExportService;
import com.citrix.cpbm.billing.export.stream.service.StreamRepository;

import common.ServiceTestsBase;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class StreamRepositoryTest extends ServiceTestsBase {
	@Autowired
	private StreamRepository streamRepository;
	@Autowired
	private StreamExportService streamExportService;

	@Test
	public void testRepo() {
	//Iterate Across each stream
	for(Stream stream: streamRepository.getStream()){
		String streamName = stream.getStreamName();
		logger.debug("Execution of stream..."+streamName +"...starts");
		StreamConfigurationInstance sic = streamExportService.getStreamConfiguration(streamName);
		// The first fetch only decides whether the stream runs at all; a null result skips both
		// the loop and cleanup.
		if(sic==null){
			logger.debug("No Stream Configuration found for stream ="+streamName);
			continue;
		}else{
			do{
				// Re-fetching each pass means the isComplete check sees the configuration state
				// left by the previous process call, so the loop ends only once the stored
				// configuration reports completion.
				sic = streamExportService.getStreamConfiguration(streamName);
				stream.initialize(sic);
				StreamResult streamResult = stream.getData(sic);
				streamExportService.process(streamResult, sic);
			}while(!(sic.isComplete()));
			}		
			
		logger.debug("Execution of stream..."+streamName+"...ends");
		stream.cleanup();
		}
	}
	
	
}
